/*
 * Stand-in (Fortumo library, see mp.MpUtils): a payment row. Status 1 pending, 2 billed, 3 failed.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mp.MpUtils;
import mp.lib.b;

public class i {
    public static final String ACTION_PAYMENT_STATUS_CHANGED = "mp.info.PAYMENT_STATUS_CHANGED";
    private final long mId;
    private final String mCode;
    private final String mServiceId;
    private final long mCreated;
    private int mStatus;

    private i(long id, String code, String serviceId, int status, long created) {
        mId = id;
        mCode = code;
        mServiceId = serviceId;
        mStatus = status;
        mCreated = created;
    }

    /** @return the payment, or null where there is none */
    public static i a(SQLiteDatabase database, String code, String serviceId, String deviceKey) {
        Cursor c = database.rawQuery("SELECT _id, status, created FROM payments WHERE code = ? AND service_id = ? AND device_key = ?",
                new String[] {code, serviceId, deviceKey});
        try {
            return c.moveToFirst() ? new i(c.getLong(0), code, serviceId, c.getInt(1), c.getLong(2)) : null;
        } finally {
            c.close();
        }
    }

    public int e() {
        return mStatus;
    }

    public long m() {
        return mCreated;
    }

    public void a(int status) {
        mStatus = status;
    }

    public void a(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("status", mStatus);
        database.update("payments", values, "_id = ?", new String[] {Long.toString(mId)});
    }

    /** Saves the payment and, where payment broadcasts are on, broadcasts its status. */
    public void a(Context context) {
        b helper = b.a(context);
        a(helper.a());
        helper.b();
        if (MpUtils.isPaymentBroadcastEnabled(context)) {
            Intent intent = new Intent(ACTION_PAYMENT_STATUS_CHANGED).putExtra("billing_status", mStatus)
                    .putExtra("payment_code", mCode).putExtra("service_id", mServiceId);
            context.sendBroadcast(intent, MpUtils.getPaymentBroadcastPermission(context));
        }
    }
}
