/*
 * Stand-in (Fortumo library, see MpUtils): a payment request, carried to the payment screen as a
 * Bundle under the extra com.fortumo.android.extra.SERVICE, the key MpService reads.
 */
package mp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mp.lib.ui.CustomDialogColours;

public class PaymentRequest {
    public static final String EXTRA_SERVICE = "com.fortumo.android.extra.SERVICE";
    private final Bundle mBundle;

    private PaymentRequest(Bundle bundle) {
        mBundle = bundle;
    }

    /** The Intent for the library's payment screen. */
    public Intent toIntent(Context context) {
        return new Intent("mp.PAYMENT").setPackage(context.getPackageName()).putExtra(EXTRA_SERVICE, new Bundle(mBundle));
    }

    public static class PaymentRequestBuilder {
        private final Bundle mBundle = new Bundle();

        public void setService(String serviceId, String inAppSecret) {
            mBundle.putString("serviceId", serviceId);
            mBundle.putString("inAppSecret", inAppSecret);
        }

        public void setDisplayString(String displayString) {
            mBundle.putString("displayString", displayString);
        }

        public void setProductName(String productName) {
            mBundle.putString("productName", productName);
        }

        public void setType(int type) {
            mBundle.putInt("type", type);
        }

        public void setIcon(int iconResId) {
            mBundle.putInt("icon", iconResId);
        }

        public void setColours(CustomDialogColours colours) {
            mBundle.putInt("buttonBackgroundColour", colours.buttonBackgroundColour);
            mBundle.putInt("buttonTextColour", colours.buttonTextColour);
            mBundle.putBoolean("roundCorners", colours.roundCorners);
        }

        public PaymentRequest build() {
            return new PaymentRequest(new Bundle(mBundle));
        }
    }
}
