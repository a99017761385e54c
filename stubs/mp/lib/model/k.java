/*
 * Stand-in (Fortumo library, see mp.MpUtils): the store of the keys that a payment's SMS answer
 * holds, kept in SharedPreferences "mp_sms_keys". Its "keys" entry has one line a payment, with
 * the primary, secondary, primary alternative and secondary alternative key separated by tabs;
 * "message_keys" has one key a line. Matches are held until h() saves them.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class k {
    private final SharedPreferences mPrefs;
    private final String[][] mKeys;
    private final String[] mMessageKeys;
    private final Set<String> mMatchedPrimary;
    private final Set<String> mMatchedSecondary;
    private final Map<String, String> mMessages = new HashMap<String, String>();

    public k(Context context) {
        mPrefs = context.getSharedPreferences("mp_sms_keys", Context.MODE_PRIVATE);
        String keys = mPrefs.getString("keys", "");
        String[] rows = keys.isEmpty() ? new String[0] : keys.split("\n");
        mKeys = new String[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            mKeys[r] = (rows[r] + "\t\t\t").split("\t", -1);
        }
        String messageKeys = mPrefs.getString("message_keys", "");
        mMessageKeys = messageKeys.isEmpty() ? new String[0] : messageKeys.split("\n");
        mMatchedPrimary = new HashSet<String>(mPrefs.getStringSet("matched_primary", new HashSet<String>()));
        mMatchedSecondary = new HashSet<String>(mPrefs.getStringSet("matched_secondary", new HashSet<String>()));
    }

    public int a() {
        return mKeys.length;
    }

    private String[] column(int column) {
        String[] keys = new String[mKeys.length];
        for (int r = 0; r < mKeys.length; r++) {
            keys[r] = mKeys[r][column];
        }
        return keys;
    }

    public String[] b() {
        return column(0);
    }

    public String[] c() {
        return column(1);
    }

    public String[] d() {
        return column(2);
    }

    public String[] e() {
        return column(3);
    }

    public String[] f() {
        return mMessageKeys;
    }

    public void a(String primaryKey) {
        mMatchedPrimary.add(primaryKey);
    }

    public void b(String secondaryKey) {
        mMatchedSecondary.add(secondaryKey);
    }

    public void a(String messageKey, SmsMessage message) {
        mMessages.put(messageKey, message.getMessageBody());
    }

    public void h() {
        SharedPreferences.Editor editor = mPrefs.edit()
                .putStringSet("matched_primary", mMatchedPrimary)
                .putStringSet("matched_secondary", mMatchedSecondary);
        for (Map.Entry<String, String> message : mMessages.entrySet()) {
            editor.putString("message:" + message.getKey(), message.getValue());
        }
        editor.commit();
    }
}
