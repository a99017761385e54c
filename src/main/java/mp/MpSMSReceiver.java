/*
 * Matches the bodies of incoming SMS against strings read from a k built on the context. onReceive
 * returns early for any action other than SMS_RECEIVED, when MpUtils reports payment broadcasts
 * disabled, or when k.a() is zero. For each PDU, entry i is tested against secondaryKeys[i] then
 * primaryKeys[i], each with its alternate as fallback. The body is then tested against every
 * messageKeys entry. Matches are passed to the k through its b, a and two-argument a methods. h()
 * is called after any match, after any Exception, and before an Error is rethrown.
 */
package mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import mp.lib.ac;
import mp.lib.model.k;

public class MpSMSReceiver
  extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
    {
      ac.c("mp.MpSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
      return;
    }
    if (!MpUtils.isPaymentBroadcastEnabled(context))
    {
      ac.c("Broadcast is disabled, there is no sense, to countinue.");
      return;
    }
    k store = new k(context);
    if (store.a() == 0)
    {
      return;
    }
    // The five arrays are read in parallel for indexes 0 to keyCount-1. An array shorter than
    // keyCount throws an index exception, which the Exception handler below catches.
    int keyCount = store.a();
    String[] primaryKeys = store.b();
    String[] secondaryKeys = store.c();
    String[] messageKeys = store.f();
    String[] primaryAltKeys = store.d();
    String[] secondaryAltKeys = store.e();
    boolean changed = false;
    try
    {
      // A missing extras bundle or pdus entry throws a NullPointerException, which ends up in the
      // catch below.
      Object[] pdus = (Object[])intent.getExtras().get("pdus");
      for (int pduIndex = 0; pduIndex < pdus.length; pduIndex++)
      {
        SmsMessage message = SmsMessage.createFromPdu((byte[])pdus[pduIndex]);
        String messageBody = message.getMessageBody();
        for (int keyIndex = 0; keyIndex < keyCount; keyIndex++)
        {
          // The alternate is tried only when the main key is absent from the body, and each key is
          // skipped when empty.
          if (!TextUtils.isEmpty(secondaryKeys[keyIndex]))
          {
            if (messageBody.contains(secondaryKeys[keyIndex]))
            {
              store.b(secondaryKeys[keyIndex]);
              changed = true;
            }
            else if ((!TextUtils.isEmpty(secondaryAltKeys[keyIndex])) && (messageBody.contains(secondaryAltKeys[keyIndex])))
            {
              // A match on the alternate is still passed as the main secondary key, so both texts
              // land on the same entry.
              store.b(secondaryKeys[keyIndex]);
              changed = true;
            }
          }
          if (!TextUtils.isEmpty(primaryKeys[keyIndex]))
          {
            if (messageBody.contains(primaryKeys[keyIndex]))
            {
              store.a(primaryKeys[keyIndex]);
              changed = true;
            }
            else if ((!TextUtils.isEmpty(primaryAltKeys[keyIndex])) && (messageBody.contains(primaryAltKeys[keyIndex])))
            {
              store.a(primaryKeys[keyIndex]);
              changed = true;
            }
          }
        }
        // This loop covers the whole messageKeys array, independent of keyCount, and passes the
        // SmsMessage itself along with the key.
        for (String messageKey : messageKeys)
        {
          if ((!TextUtils.isEmpty(messageKey)) && (message.getMessageBody().contains(messageKey))) {
            store.a(messageKey, message);
          }
        }
      }
    }
    catch (Exception exception)
    {
      // On an Exception, h() is called even when nothing matched.
      ac.a(exception);
      store.h();
      return;
    }
    catch (Error error)
    {
      // For an Error, h() runs only if a match was already recorded; the Error then propagates.
      if (changed) {
        store.h();
      }
      throw error;
    }
    // the store is only written back when a message matched
    if (changed) {
      store.h();
    }
  }
}
