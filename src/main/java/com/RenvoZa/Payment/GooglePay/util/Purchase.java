/*
 * Parses the purchase JSON once in the constructor and keeps the raw string next to the three
 * fields it reads. Malformed JSON throws JSONException, and a missing key gives an empty string
 * rather than null, which consumeAsync checks for the token.
 */
package com.RenvoZa.Payment.GooglePay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, made from the purchase JSON that the billing service signs.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
