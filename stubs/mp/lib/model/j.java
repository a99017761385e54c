/*
 * Stand-in (Fortumo library, see mp.MpUtils): a payment processor and its listener. A payment
 * handed to a processor is processed as unpaid and reported to the listener.
 */
package mp.lib.model;

import java.util.HashMap;
import java.util.Map;

import mp.MpService;

public abstract class j {
    public interface a {
        void a(i payment);

        void a(mp.lib.ui.a uiRequest);
    }

    protected final Map<String, String> values = new HashMap<String, String>();
    private a mListener;

    public void a(MpService service, mp.lib.b database) {
    }

    public void a(f request) {
    }

    public void a(a listener) {
        mListener = listener;
    }

    public void a(String key, String value) {
        values.put(key, value);
    }

    public void a(i payment, Map extra) {
        values.putAll(extra);
        payment.a(3);
        if (mListener != null) {
            mListener.a(payment);
        }
    }

    /** Releases the processor. */
    public void a() {
        values.clear();
    }
}
