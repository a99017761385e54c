/*
 * Stand-in (Fortumo library, see MpUtils): would schedule status checks of pending payments.
 */
package mp;

import android.content.Context;

import mp.lib.ac;

public class StatusUpdateService {
    public static void a(Context context) {
        ac.c("status checks scheduled for " + context.getPackageName());
    }
}
