package com.RenvoZa.Rummy;

import static com.RenvoZa.Rummy.TestSupport.unityMessages;
import static com.RenvoZa.Rummy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /**
     * KEYS pairs with the public key handed to InitGooglePay; OTHER_KEYS signs purchases the app
     * is expected to reject.
     */
    private static final KeyPair KEYS = keyPair();
    private static final KeyPair OTHER_KEYS = keyPair();
    private Application app;
    private BillingServiceStandIn billing;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every message to the game is addressed to this object, which is why each expected
        // message starts with Shop.
        activity.SetGooglePayGameObjectName("Shop");
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // The keys are static, so a missing RSA provider fails the whole class when it loads.
            throw new AssertionError(e);
        }
    }

    private static String purchase(String sku, String token) {
        // Built by concatenation, so sku and token are inserted as written and must contain no
        // quotes.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"p\"}";
    }

    private static String sign(String data, PrivateKey key) throws Exception {
        // Signs with SHA1withRSA over the default charset bytes; a purchase signed this way with
        // KEYS is what the tests expect the app to accept.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private List<String> owned() {
        return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private void initWithBillingService() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
        activity.InitGooglePay(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        // The test waits on the helper's log line rather than on Unity messages, so it moves on
        // only after the inventory query run during init has completed.
        waitFor(() -> ShadowLog.getLogsForTag("IABGooglePlay").stream().anyMatch(l -> l.msg.equals("Query inventory finished.")));
    }

    @Test
    public void initReportsSuccessThenDeliversAndConsumesOwnedPurchase() throws Exception {
        String json = purchase("gold1", "t1");
        billing.addOwnedPurchase(json, sign(json, KEYS.getPrivate()));
        initWithBillingService();
        // A purchase owned before init is both reported to Shop and consumed during init.
        waitFor(() -> owned().isEmpty());
        assertEquals(List.of("Shop.GooglePayInitFinish: success", "Shop.PayForProductResult: " + json), unityMessages());
    }

    @Test
    public void initWithoutBillingServiceReportsFailure() throws Exception {
        // No component is registered for binding here, so init must report failure.
        activity.InitGooglePay(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        waitFor(() -> !unityMessages().isEmpty());
        assertEquals(List.of("Shop.GooglePayInitFinish: failure"), unityMessages());
    }

    @Test
    public void queryInventoryReportsAndConsumesOnlyProperlySignedPurchases() throws Exception {
        initWithBillingService();
        String json = purchase("sku1", "t2");
        String forged = purchase("sku2", "t3");
        billing.addOwnedPurchase(json, sign(json, KEYS.getPrivate()));
        billing.addOwnedPurchase(forged, sign(forged, OTHER_KEYS.getPrivate()));
        // Several SKUs are passed as one string joined by &&.
        activity.QueryInventoryAsyc("sku1&&sku2");
        waitFor(() -> owned().size() == 1);
        // The forged purchase is neither consumed nor reported.
        assertEquals(List.of(forged), owned());
        assertEquals(List.of("Shop.GooglePayInitFinish: success", "Shop.PayForProductResult: " + json), unityMessages());
    }

    /** Starts the buy intent and answers it as the Play Store would, through MainActivity.onActivityResult. */
    private void buy(int resultCode, Intent data) throws Exception {
        // Counting messages first makes the final wait end only when this purchase adds a new one.
        int before = unityMessages().size();
        activity.PayForProduct("gold2", "payload");
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The buy intent is started with code 10002, and the answer is delivered back with that
        // same code.
        assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(10002, resultCode, data);
        waitFor(() -> unityMessages().size() > before);
    }

    @Test
    public void payForProductReportsSignedPurchaseAndEmptyForCancelOrBadSignature() throws Exception {
        initWithBillingService();
        String json = purchase("gold2", "t4");
        String signature = sign(json, KEYS.getPrivate());
        billing.addOwnedPurchase(json, signature);
        // A successful answer carries RESPONSE_CODE 0 along with the purchase data and its
        // signature, as the store returns them.
        buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
        waitFor(() -> owned().isEmpty());
        // A cancel reports an empty PayForProductResult.
        buy(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // The same JSON signed with OTHER_KEYS also reports an empty result.
        buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json, OTHER_KEYS.getPrivate())));
        assertEquals(List.of("Shop.GooglePayInitFinish: success", "Shop.PayForProductResult: " + json,
                "Shop.PayForProductResult: ", "Shop.PayForProductResult: "), unityMessages());
    }

    @Test
    public void onDestroyDisposesTheHelper() throws Exception {
        initWithBillingService();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        controller.pause().stop().destroy();
        // Destroying the activity unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
