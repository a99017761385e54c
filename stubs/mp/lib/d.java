/*
 * Stand-in (Fortumo library, see mp.MpUtils): device facts, the network operator and a device key.
 */
package mp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

import mp.lib.model.n;

public class d {
    public static n d(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return new n(tm.getNetworkOperator());
    }

    /** A key for this device, made once and kept. */
    public static String f(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mp_device", Context.MODE_PRIVATE);
        String key = prefs.getString("device_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("device_key", key).commit();
        }
        return key;
    }
}
