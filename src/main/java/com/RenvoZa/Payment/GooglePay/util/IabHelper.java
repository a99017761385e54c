/*
 * Wraps the billing service's binder calls and turns each reply bundle into an IabResult for a
 * listener. startSetup fills mService from the service connection, and the purchase, query and
 * consume calls use mService directly, so they belong after a successful setup; before that, or
 * after a disconnect, the null service makes the call throw and the catch blocks report a failure.
 * The async flag is shared by the calling thread and worker threads: flagStartAsync sets it, and
 * it is cleared when a result is delivered. Purchase data from the service becomes a Purchase only
 * after verifyPurchase checks its signature with the app's public key.
 */
package com.RenvoZa.Payment.GooglePay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.RenvoZa.Rummy.TFDebugLog;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over version 3 of Google Play's billing service. Setup binds the service;
 * queries and consumption run off the main thread and report on it; a purchase flow ends in
 * handleActivityResult. Only one asynchronous operation runs at a time.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Codes the helper makes itself are -1000 or lower; results built from the service's replies
     * carry the service's code unchanged.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * Keys of the bundles and result intent that the service sends back; INAPP_CONTINUATION_TOKEN
     * marks that more purchases wait on another page.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Every service call here passes this item type, together with billing API version 3.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context means the helper holds no activity; the service binding is made on
     * it, and dispose unbinds it there.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Delivers the results of worker threads to listeners on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Read and written only inside the synchronized flag methods, since worker threads clear it.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Request code and listener of the purchase that waits for handleActivityResult; a non-null
     * listener means one is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Called on the main thread from the service connection, or synchronously inside startSetup
     * when binding fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called synchronously from launchPurchaseFlow when the flow can't start, otherwise from
     * handleActivityResult; info is null on every failure.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Either binds and reports later from onServiceConnected, or reports failure before returning;
     * if the service never connects, the listener is not called.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Calls made while disconnected fail through their catch blocks; a reconnection
                // runs onServiceConnected again, repeating the support check and the listener
                // call.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR_BASE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any non-zero code from the support check goes to the listener as the
                    // result's code, so isFailure is true.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // A thrown exception, such as a SecurityException, is logged and counts as a failed
            // bind.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            TFDebugLog.e(TAG, "bindService failed", e);
        }
        if (!bound) {
            // Cleared so that dispose doesn't unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR_BASE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds, then drops the service and any pending purchase listener, so a later
     * handleActivityResult returns false; the async flag is left as it is.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The async flag stays set from here until handleActivityResult takes the result, so the
     * activity must pass its results on, or call flagEndAsync if the flow is abandoned; any other
     * operation started meanwhile throws IabAsyncInProgressException.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // Throws before the service is touched, and the listener isn't called in that case.
        flagStartAsync("launchPurchaseFlow");
        try {
            // extraData goes to the service as the developer payload of this purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The flag is cleared before the listener runs, so the listener can start another
                // operation.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // A bundle without the intent makes the next lines throw, which the catch reports as
            // IABHELPER_SEND_INTENT_FAILED.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only once the buy intent exists, so handleActivityResult can match the
            // returning result to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            TFDebugLog.e(TAG, "launchPurchaseFlow failed", e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * @return whether the result was the purchase flow's and was handled here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no pending purchase, are left to the caller and
        // don't clear the async flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        flagEndAsync();
        // The listener is taken and cleared first, so a repeated result with the same code returns
        // false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so success then rests on resultCode and the
        // two strings below.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Example: RESULT_OK with response 7 gives Problem purchashing item. with code 7;
        // RESULT_CANCELED gives code 1 whatever the response, once data is non-null.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                // The try also wraps the listener call. Malformed JSON, or an exception from the
                // listener itself, leads to a call with IABHELPER_BAD_RESPONSE and no purchase.
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
                } catch (Exception e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * When querySkuDetails is set and moreItemSkus holds SKUs, getSkuDetails runs after the
     * purchase query, and only its response code affects the result.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Set on the calling thread, so a second call throws at once rather than inside the
        // worker.
        flagStartAsync("refresh inventory");
        // Binder calls can block, so the query runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final Inventory inv = new Inventory();
                try {
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreItemSkus));
                        response = getResponseCode(mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus));
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                // Cleared on the worker before posting, so the listener may start the next
                // operation.
                flagEndAsync();
                final IabResult finalResult = result;
                // The inventory is posted even on failure, and it then holds the purchases read
                // before the error.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Walks the pages of owned purchases, sending each reply's continuation token back until it is
     * null or empty. Returns the first non-OK code and leaves the purchases of earlier pages in
     * inv. The two lists are read as parallel: entry i of the signature list signs entry i of the
     * data list.
     */
    private int queryPurchases(Inventory inv) throws Exception {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // A purchase whose signature fails is logged and skipped, and the query still
                // succeeds.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i)));
                } else {
                    TFDebugLog.d(TAG, "Purchase signature verification FAILED, not adding it.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase's token on a worker thread and reports on the main thread, handing the
     * same Purchase object back to the listener.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // A purchase whose JSON lacked purchaseToken has an empty token; it fails with
                    // IABHELPER_MISSING_TOKEN without a service call.
                    if (purchase.getToken().isEmpty()) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized so that the check and the set happen as one step across threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears the flag without checking which operation holds it; a caller can use it when a
     * purchase flow ends without its result reaching handleActivityResult.
     */
    public synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** A missing response code means OK; the service may send it as an int or a long. */
    private static int getResponseCode(Bundle b) {
        // Example: a Long 0 gives 0 and an Integer 6 gives 6, while a null bundle or a non-number
        // such as the String "6" gives OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** Checks the purchase data's SHA1withRSA signature against the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded anew on each call. Bad Base64, a bad key or a malformed signature
            // throws, and every such exception ends as false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform's default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            TFDebugLog.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
