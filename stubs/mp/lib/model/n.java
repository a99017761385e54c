/*
 * Stand-in (Fortumo library, see mp.MpUtils): a network operator, from its MCC and MNC code.
 */
package mp.lib.model;

public class n {
    private final String mMcc;
    private final String mMnc;

    public n(String operator) {
        boolean valid = operator != null && operator.length() > 3;
        mMcc = valid ? operator.substring(0, 3) : "";
        mMnc = valid ? operator.substring(3) : "";
    }

    public String a() {
        return mMcc;
    }

    public String c() {
        return mMnc;
    }
}
