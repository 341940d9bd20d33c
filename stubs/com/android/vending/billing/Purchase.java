/*
 * Stand-in for Google Play's in-app billing helper classes (Purchase): a purchase as the billing
 * service reports it in JSON, with its signature. Written from InAppBillingProxy's calls.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;
    private final String mSignature;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson + " signature:" + mSignature; }
}
