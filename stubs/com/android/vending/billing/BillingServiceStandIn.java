/*
 * Stand-in for the Play Store's in-app billing service, which is not rebuilt. It answers unpaid:
 * billing is supported, there are no SKU details, and no purchase is owned unless a test's own
 * call to addOwnedPurchase adds one. getBuyIntent gives a PendingIntent for the purchase screen,
 * whose answer a test delivers as the Play Store would; consumePurchase removes an owned purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final ArrayList<String> mOwnedData = new ArrayList<String>();
    private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** For a test's own call only: the user owns this signed purchase. */
    public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        mOwnedData.add(purchaseJson);
        mOwnedSignatures.add(signature);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < mOwnedData.size(); i++) {
            if (purchaseToken.equals(tokenOf(mOwnedData.get(i)))) {
                mOwnedData.remove(i);
                mOwnedSignatures.remove(i);
                return 0;
            }
        }
        return 8; // not owned
    }

    private static String tokenOf(String purchaseJson) {
        try {
            return new JSONObject(purchaseJson).optString("purchaseToken");
        } catch (Exception e) {
            return "";
        }
    }
}
