/*
 * Stand-in (Fortumo library, see mp.MpUtils): logs the library's warnings and errors.
 */
package mp.lib;

import android.util.Log;

public class ac {
    public static void c(String message) {
        Log.w("mp", message);
    }

    public static void a(Exception e) {
        Log.e("mp", "error", e);
    }
}
