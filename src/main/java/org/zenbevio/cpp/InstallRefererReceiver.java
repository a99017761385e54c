/*
 * Handles each received broadcast by logging it, then passing the context and intent to a new
 * s2sReferrerReceiver and calling its execute.
 */
package org.zenbevio.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("InstallRefererReceiver", "receive intent");
        // A fresh task is built on every broadcast, so this receiver keeps no state between
        // receptions.
        s2sReferrerReceiver sendTask = new s2sReferrerReceiver(context,intent);
        sendTask.execute();
    }
};
