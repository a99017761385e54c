/*
 * Drives MainActivity's SMS payment path under Robolectric. InitFortumoPay turns payment
 * broadcasts on. SendPayRequest either asks for the SMS permission group or starts the payment
 * screen for a result, and onActivityResult hands that result to the payment service, whose log
 * lines the test reads back. An SMS broadcast built from a hand-made PDU lets the receiver record
 * a matched key in shared preferences, but only once InitFortumoPay has run. MpService is started
 * from a built payment request with a set operator code, and its private fields are read by
 * reflection to check what it holds.
 */
package com.RenvoZa.Rummy;

import static com.RenvoZa.Rummy.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.RenvoZa.Payment.fortumo.TFFortumoPaymentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mp.MpService;
import mp.MpUtils;
import mp.PaymentRequest;
import mp.lib.model.i;
import mp.lib.model.j;

@RunWith(RobolectricTestRunner.class)
public class FortumoPaymentTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so MainActivity's startup
        // work is done before any test touches it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void initFortumoPayTurnsPaymentBroadcastsOn() {
        // Broadcasts start off, so the later assertTrue shows that InitFortumoPay itself switched
        // them on.
        assertFalse(MpUtils.isPaymentBroadcastEnabled(app));
        // InitFortumoPay must return the very object GetFortumoInstance hands out, which is why
        // later tests can cast its result to TFFortumoPaymentService.
        assertSame(activity.GetFortumoInstance(), activity.InitFortumoPay());
        assertTrue(MpUtils.isPaymentBroadcastEnabled(app));
        // The broadcasts are guarded by the app's own generated Manifest.permission constant
        // rather than a platform permission.
        assertEquals(Manifest.permission.PAYMENT_BROADCAST_PERMISSION, MpUtils.getPaymentBroadcastPermission(app));
    }

    @Test
    public void sendPayRequestAsksForSmsPermissionFirst() {
        // No SEND_SMS grant exists here, so the call must stop at the permission check and return
        // this message instead of starting the payment screen.
        TFFortumoPaymentService fortumo = (TFFortumoPaymentService) activity.InitFortumoPay();
        assertEquals("sms permission not granted", fortumo.SendPayRequest("svc", "secret", "Gold", "100 gold", "1003"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The prompt uses code 10003, distinct from the 10001 the payment screen is started with,
        // and asks for the whole SMS group from getPermissions, not SEND_SMS alone.
        assertEquals(10003, request.requestCode);
        assertArrayEquals(activity.getPermissions("SMS"), request.requestedPermissions);
    }

    @Test
    public void sendPayRequestStartsPaymentScreenWithRequestAndIcon() {
        // Granting SEND_SMS alone is enough to get past the permission check.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        TFFortumoPaymentService fortumo = (TFFortumoPaymentService) activity.InitFortumoPay();
        fortumo.SendPayRequest("svc", "secret", "Gold", "100 gold", "1003");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        // The request arrives as a Bundle under PaymentRequest.EXTRA_SERVICE; serviceId comes from
        // the first argument and productName from the fourth.
        Bundle request = started.intent.getBundleExtra(PaymentRequest.EXTRA_SERVICE);
        assertEquals("svc", request.getString("serviceId"));
        assertEquals("100 gold", request.getString("productName"));
        // The icon is resolved by resource name at run time, so the expected id is looked up the
        // same way; for these arguments it must be common_gold4.
        assertEquals(app.getResources().getIdentifier("common_gold4", "drawable", app.getPackageName()), request.getInt("icon"));
    }

    /**
     * Keeps only the result lines logged under the service's tag, in log order, so other messages
     * from the service cannot upset the comparison.
     */
    private List<String> fortumoLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TFFortumoPaymentService")) {
            if (item.msg.startsWith("OnPayActivityResult.")) messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void payResultHandsBillingStatusOnAndIgnoresOtherResults() {
        activity.InitFortumoPay();
        // Statuses 1, 2 and 3 must log pending, billed and failed, in that order.
        for (int status = 1; status <= 3; status++) {
            activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("com.fortumo.android.extra.BILLING_STATUS", status));
        }
        // An intent without BILLING_STATUS also logs failed, while the null intent on the next
        // line logs invalid data.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        // Called on the service directly, a code other than 10001 such as 10005 logs invalid
        // req_code.
        TFFortumoPaymentService.GetInstance().OnPayActivityResult(10005, Activity.RESULT_OK, new Intent());
        // Six calls give six lines, so each result, handled or rejected, logs exactly one matching
        // line.
        assertEquals(List.of("OnPayActivityResult. MESSAGE_STATUS_PENDING", "OnPayActivityResult. MESSAGE_STATUS_BILLED",
                "OnPayActivityResult. MESSAGE_STATUS_FAILED", "OnPayActivityResult. MESSAGE_STATUS_FAILED",
                "OnPayActivityResult. invalid data", "OnPayActivityResult. invalid req_code"), fortumoLog());
    }

    /** A GSM SMS-DELIVER PDU whose body, in UCS-2, is the given text. */
    private static byte[] smsPdu(String body) {
        // The PDU is a fixed header, then one length byte, then the body as UTF-16BE.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x71, (byte) 0x81, 0x00, 0x00, 0x00});
        // write(int) keeps only the low byte, so the length is right only up to 255 bytes; the
        // body used here is 28 characters, 56 bytes.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    private Set<String> matchedKeys() {
        // An empty default means nothing was recorded, whether the key was never written or
        // nothing matched.
        return app.getSharedPreferences("mp_sms_keys", Context.MODE_PRIVATE).getStringSet("matched_primary", Set.of());
    }

    @Test
    public void smsReceiverRecordsMatchedKeyOnlyWithBroadcastsOnAndSmsAction() {
        // PAY42 in this stored string is the key the test later expects to see recorded, since it
        // also appears in the SMS body.
        app.getSharedPreferences("mp_sms_keys", Context.MODE_PRIVATE).edit().putString("keys", "PAY42\tOK42\t\t").commit();
        // The PDU goes in the pdus extra with format 3gpp, the shape in which the platform
        // delivers SMS_RECEIVED.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("Your code PAY42 is confirmed")}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // sendBroadcast only queues delivery on the main looper, so it must be idled before
        // preferences are read.
        waitForIdle();
        // Before InitFortumoPay has run, the same broadcast records nothing.
        assertEquals(Set.of(), matchedKeys());

        activity.InitFortumoPay();
        // Calling onReceive directly with a different action, after init, isolates the action
        // check: the same PDU is still ignored.
        new mp.MpSMSReceiver().onReceive(app, new Intent(sms).setAction("android.intent.action.OTHER"));
        assertEquals(Set.of(), matchedKeys());
        app.sendBroadcast(sms);
        waitForIdle();
        assertEquals(Set.of("PAY42"), matchedKeys());
    }

    private static void waitForIdle() {
        // Runs every main-looper task that is already due; work posted later is not waited for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The start intent comes from a built payment request and is redirected to MpService by
     * setClass.
     */
    private MpService startService(int type) throws Exception {
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setService("svc1", "secret");
        builder.setType(type);
        ServiceController<MpService> controller = Robolectric.buildService(MpService.class,
                builder.build().toIntent(app).setClass(app, MpService.class)).create();
        // The operator code is set after create but before startCommand; the test expects 310260
        // to reach the processor as mcc 310 and mnc 260, the first three digits and the rest.
        shadowOf(controller.get().getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        // startCommand(0, 1) passes no flags and start id 1.
        return controller.startCommand(0, 1).get();
    }

    /**
     * Reading the private field by reflection means a rename in MpService breaks this helper at
     * run time, not at compile time.
     */
    private static j processorOf(MpService service) throws Exception {
        Field field = MpService.class.getDeclaredField("processor");
        field.setAccessible(true);
        return (j) field.get(service);
    }

    @Test
    public void serviceTakesProcessorByTypeAndHandsItTheOperator() throws Exception {
        // Type 1 and type 0 must give processors of two different classes.
        j sms = processorOf(startService(1));
        j other = processorOf(startService(0));
        assertEquals(mp.lib.model.e.class, sms.getClass());
        assertEquals(mp.lib.model.p.class, other.getClass());
        // getDeclaredField sees only the declaring class, so values is looked up on j rather than
        // on the runtime class e.
        Field values = j.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals(Map.of("mcc", "310", "mnc", "260"), values.get(sms));
    }

    @Test
    public void serviceDeliversPaymentOnlyOnceBilledAndReportsProcessedPayments() throws Exception {
        MpService service = startService(0);
        List<Integer> delivered = new ArrayList<>();
        // The listener appends the e() value of each payment handed to its first overload and
        // ignores the second, so the list records both delivery order and the value seen.
        service.a(new j.a() {
            public void a(i payment) {
                delivered.add(payment.e());
            }

            public void a(mp.lib.ui.a uiRequest) {
            }
        });
        // Before payment.a(2) and payment.a(app) run, the check for code1 returns false; after
        // them it returns true.
        assertFalse(service.a("svc1", "code1", "extra"));
        i payment = i.a(mp.lib.b.a(app).a(), "code1", "svc1", mp.lib.d.f(app));
        assertEquals(3, payment.e());
        assertFalse(service.a("svc1", "code1", "extra"));

        payment.a(2);
        payment.a(app);
        assertTrue(service.a("svc1", "code1", "extra"));
        // Delivery is asynchronous, so the list is polled through the main looper rather than read
        // at once.
        waitFor(() -> delivered.size() == 1);

        service.b(payment);
        waitFor(() -> delivered.size() == 2);
        assertEquals(List.of(2, 3), delivered);
    }

    @Test
    public void uiRequestWithNoListenerReturnsWhenThePostedRunnableRunsFirst() throws Exception {
        MpService service = startService(0);
        // The private lock is taken by reflection so the test can hold it while the caller thread
        // runs.
        Field field = MpService.class.getDeclaredField("lock");
        field.setAccessible(true);
        Object lock = field.get(service);
        // The caller asks for UI work with no listener registered; if the call never returned, the
        // final wait would time out.
        Thread caller = new Thread(() -> service.a(new mp.lib.ui.a()));
        // A daemon thread cannot keep the JVM alive if it stays stuck after a failure.
        caller.setDaemon(true);
        try {
            // Holding the lock lets the runnable posted for the missing listener run before the caller waits.
            synchronized (lock) {
                caller.start();
                while (caller.isAlive() && caller.getState() != Thread.State.BLOCKED) Thread.sleep(5);
                // The looper is idled inside the synchronized block; idling after it would let the
                // caller reach its wait first.
                waitForIdle();
            }
            waitFor(() -> !caller.isAlive());
        } finally {
            // Interrupting in finally wakes a caller left waiting after a failed assertion, and
            // does nothing once the thread has ended.
            caller.interrupt();
        }
    }
}
