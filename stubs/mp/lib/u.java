/*
 * Stand-in (Fortumo library, see mp.MpUtils): records a new payment as pending.
 */
package mp.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class u {
    public void a(Context context, SQLiteDatabase database, String code, String extra, String serviceId) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("service_id", serviceId);
        values.put("device_key", d.f(context));
        values.put("extra", extra);
        values.put("status", 1);
        values.put("created", System.currentTimeMillis());
        database.insert("payments", null, values);
    }
}
