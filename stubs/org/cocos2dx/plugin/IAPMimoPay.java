/*
 * Stand-in for the Mimopay payment plug-in, which the game receives from InitMimopay.
 */
package org.cocos2dx.plugin;

import android.content.Context;

public class IAPMimoPay {
    public IAPMimoPay(Context context) {
    }
}
