/*
 * Stand-in (Fortumo library, see mp.MpUtils): the payments database.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class b extends SQLiteOpenHelper {
    private b(Context context) {
        super(context, "mp_payments.db", null, 1);
    }

    public static b a(Context context) {
        return new b(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE payments (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, service_id TEXT,"
                + " device_key TEXT, extra TEXT, status INTEGER, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase a() {
        return getWritableDatabase();
    }

    public void b() {
        close();
    }
}
