/*
 * Stand-in (Fortumo library, see mp.MpUtils): a payment request read back from its Bundle.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

public class f {
    private final Bundle mBundle;

    public f(Context context, Bundle bundle) {
        mBundle = bundle;
    }

    /** The length of the service id: above 0 when the request names a service. */
    public int m() {
        String serviceId = mBundle.getString("serviceId");
        return serviceId == null ? 0 : serviceId.length();
    }

    /** The request's type. */
    public int p() {
        return mBundle.getInt("type");
    }
}
