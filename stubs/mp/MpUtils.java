/*
 * Stand-in for the Fortumo payment library (packages mp, mp.lib, mp.lib.model, mp.lib.ui), a
 * billing service that is not rebuilt: only the members that this project calls, answering
 * unpaid. This class keeps whether payment broadcasts are on, and under which permission.
 */
package mp;

import android.content.Context;
import android.content.SharedPreferences;

public class MpUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        prefs(context).edit().putBoolean("broadcast", true).putString("broadcast_permission", permission).commit();
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        return prefs(context).getBoolean("broadcast", false);
    }

    public static String getPaymentBroadcastPermission(Context context) {
        return prefs(context).getString("broadcast_permission", null);
    }
}
