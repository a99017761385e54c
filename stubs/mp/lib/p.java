/*
 * Stand-in (Fortumo library, see mp.MpUtils): the status check of a pending payment. No payment
 * is ever confirmed here, so it answers unpaid and the payment fails.
 */
package mp.lib;

import android.database.sqlite.SQLiteDatabase;

import mp.lib.model.i;

public class p {
    private final SQLiteDatabase mDatabase;

    public p(SQLiteDatabase database) {
        mDatabase = database;
    }

    public void a(i payment) {
        payment.a(3);
        payment.a(mDatabase);
    }
}
