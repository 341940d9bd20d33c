/*
 * Stand-in for Google Play's in-app billing helper (IabHelper) and the Play Store's billing
 * service behind it, which these machines lack. Written from InAppBillingProxy's calls, with only
 * the members it calls. The store's catalog is catalog.json beside this file. It answers unpaid:
 * it never produces a purchase by itself; a purchase comes only as the store screen's activity
 * result, which the host hands on to handleActivityResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // The Play Store app, which holds the billing service and its purchase screen
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    // The purchase flow waiting for the store screen's result
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is ignored in this stub; Google Play's IabHelper keeps it to verify each
     * purchase's signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * This stub only checks that the store package is installed, unlike Google Play's IabHelper,
     * which binds to the store's billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        IabResult result;
        try {
            mContext.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (PackageManager.NameNotFoundException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        logDebug("Setup: " + result);
        final IabResult setupResult = result;
        mMainHandler.post(new Runnable() {
            public void run() { listener.onIabSetupFinished(setupResult); }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        if (querySkuDetails) {
            try {
                InputStream in = IabHelper.class.getResourceAsStream("catalog.json");
                JSONArray catalog = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < catalog.length(); ++i) {
                    SkuDetails details = new SkuDetails(catalog.getJSONObject(i).toString());
                    if (moreSkus.contains(details.getSku())) inv.mSkuMap.put(details.getSku(), details);
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the store's catalog: " + e.getMessage());
            }
        }
        logDebug("Query inventory: " + result);
        final IabResult queryResult = result;
        mMainHandler.post(new Runnable() {
            public void run() { listener.onQueryInventoryFinished(queryResult, inv); }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching the store's purchase screen for " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE)
                .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * No signature is checked here, so any or no signature passes, unlike Google Play's IabHelper,
     * which fails a purchase whose signature does not verify against the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        Purchase purchase = null;
        IabResult result;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK) {
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData");
            } else {
                try {
                    purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * This stub answers without contacting any service; Google Play's IabHelper consumes through
     * the billing service on a background thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = purchase.getToken().isEmpty()
                ? new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        logDebug("Consume: " + result);
        mMainHandler.post(new Runnable() {
            public void run() { listener.onConsumeFinished(purchase, result); }
        });
    }

    /**
     * Only the pending listener is cleared; Google Play's IabHelper also unbinds from the billing
     * service.
     */
    public void dispose() {
        logDebug("Disposing.");
        mPurchaseListener = null;
    }
}
