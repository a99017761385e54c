/*
 * Stand-in (Fortumo library, see MpUtils): the payment screen's result.
 */
package mp;

import android.content.Intent;

public class PaymentResponse {
    public static final String EXTRA_BILLING_STATUS = "com.fortumo.android.extra.BILLING_STATUS";
    private final int mBillingStatus;

    public PaymentResponse(Intent data) {
        mBillingStatus = data.getIntExtra(EXTRA_BILLING_STATUS, 3);
    }

    /** 1 pending, 2 billed, 3 failed; failed where the result carries none. */
    public int getBillingStatus() {
        return mBillingStatus;
    }
}
