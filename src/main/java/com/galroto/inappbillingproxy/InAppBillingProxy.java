/*
 * Wraps an IabHelper behind static methods and status fields that a caller polls instead of
 * receiving callbacks. Startup creates the helper and runs setup asynchronously. On success it
 * queries every SKU, stores product details in SKU-list order, buffers owned purchases, and then
 * marks billing available. Purchase launches the purchase flow, whose result arrives through
 * InvokeActivityResult and appends the purchase to the receipt buffer; Consume then consumes a
 * buffered purchase asynchronously and removes it. All state lives in static fields, so there is
 * one billing session at a time, replaced by each Startup and ended by Destroy.
 */
package com.galroto.inappbillingproxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * InAppBillingProxy
 */
public class InAppBillingProxy {

    // デバッグ用
    static String TAG = null;

    // 購入処理オブジェクト
    static IabHelper m_AbHelper;

    // in-app-billingが利用可能か
    static boolean m_AbEnable;      // セットアップ成功時にtrue
    /**
     * Supported reports m_AbEnable and Available reports m_AbAvailable; both stay false until the
     * asynchronous callbacks set them.
     */
    static boolean m_AbAvailable;   // インベントリ取得成功時にtrue

    // 購入ステータス
    static int m_AbPurchaseStatus;
    /**
     * Purchase status: 0 idle, 1 flow launched, 2 failed, 3 failed with response -1005, 4 payload
     * check failed, 5 succeeded, 6 succeeded for a listed SKU. Consume status: 0 idle, 1 pending,
     * 2 consumed, 3 failed.
     */
    static int m_AbConsume;

    // アイテム情報
    static List<SkuDetails> m_AbProduct;
    /**
     * m_AbSKU is the caller's list and m_AbProduct holds details in the same order, so one skuid
     * indexes both.
     */
    static String[] m_AbSKU;

    // レシートバッファ
    static Vector<Purchase> m_AbPurchase;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // デバッグログ出力
    private static void ABLog(String msg) {
        // Logging happens only after a debug Startup has set TAG.
        if( TAG != null ) {
            Log.d(TAG, msg);
        }
    }

    // インベントリクエリーコールバック
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            ABLog("Query inventory finished.");

            // インベントリ取得に失敗
            if (result.isFailure()) {
                ABLog("Failed to query inventory: " + result);
                m_AbAvailable = false;
                return;
            }

            ABLog("Query inventory was successful.");

            // 各SKUのアイテム詳細情報
            int i;
            // Details are appended one per SKU in m_AbSKU order, whatever getSkuDetails returns,
            // so skuid stays aligned with the list.
            for (i=0;i<m_AbSKU.length;++i) {
                String sku = m_AbSKU[i];
                m_AbProduct.add(inventory.getSkuDetails(sku));
            }

            // 所有している購入をバッファに追加
            for (i=0;i<m_AbSKU.length;++i) {
                String sku = m_AbSKU[i];
                Purchase purchase = inventory.getPurchase(sku);
                // Every purchase the inventory reports as owned for a listed SKU goes into the
                // receipt buffer, so unconsumed purchases from earlier runs show up through
                // Receipt and ReceiptCount.
                if (purchase != null && inappVerifyDeveloperPayload(purchase)) {
                    ABLog("We have gas. Consuming it.");
                    m_AbPurchase.add(purchase);
                }
            }
            ABLog("Initial inventory query finished; enabling main UI.");
            // Available turns true only after the details and owned purchases are stored; on
            // failure above the product list stays empty.
            m_AbAvailable = true;
        }
    };

    // 課金コールバック
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            ABLog("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                ABLog("Error purchasing: " + result);
                // Status 2 is the general failure, and response -1005 is reported separately as 3.
                m_AbPurchaseStatus = 2;
                if( result.getResponse() == -1005 ) {
                    m_AbPurchaseStatus = 3;
                }
                return;
            }
            if (!inappVerifyDeveloperPayload(purchase)) {
                ABLog("Error purchasing. Authenticity verification failed.");
                m_AbPurchaseStatus = 4;
                return;
            }

            ABLog("Purchase successful.");
            m_AbPurchaseStatus = 5;

            int i;
            // Status 6 and buffering happen only when the purchased SKU is in m_AbSKU, otherwise
            // status stays 5; an SKU listed twice is buffered twice.
            for (i=0;i<m_AbSKU.length;++i) {
                String sku = m_AbSKU[i];
                if (purchase.getSku().equals(sku)) {
                    ABLog("Purchase is gas. Starting gas consumption.");
                    m_AbPurchaseStatus = 6;
                    m_AbPurchase.add(purchase);
                }
            }
        }
    };

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            ABLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                ABLog("Consumption successful. Provisioning.");

                int i;
                for (i=0;i<m_AbSKU.length;++i) {
                    String sku = m_AbSKU[i];
                    if (purchase.getSku().equals(sku)) {
                        ABLog("Consume is gas sku: " + sku);
                    }
                }

                // バッファから削除しておく
                if( m_AbPurchase.remove(purchase) ) {
                    ABLog("Consume SUCCESSFUL!!");
                }
                else {
                    ABLog("Consume FAILED...");
                }

                m_AbConsume = 2;
            }
            else {
                ABLog("Error while consuming: " + result);
                // On failure the purchase stays in the buffer and can be consumed again.
                m_AbConsume = 3;
            }
            ABLog("End consumption flow.");
        }
    };

    // 開始
    private static void inappStartup(Activity activity, boolean debug, String key, String[] skulist) {
        ABLog("Creating IAB helper.");
        // This log runs before TAG is set below, so it appears only when an earlier debug Startup
        // already set TAG.
        m_AbHelper = new IabHelper(activity.getApplicationContext(), key);
        if( debug ) {
            TAG = "InAppBillingProxy";
            m_AbHelper.enableDebugLogging(true);
        }
        // Each Startup resets the flags, statuses and buffers, dropping receipts held from a
        // previous session.
        m_AbEnable = false;
        m_AbAvailable = false;
        m_AbSKU = skulist;
        m_AbProduct = new ArrayList<SkuDetails>();
        m_AbPurchase = new Vector<Purchase>();
        m_AbPurchaseStatus = 0;
        m_AbConsume = 0;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        m_AbHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                ABLog("Setup finished.");

                if (!result.isSuccess()) {
                    // In-app Billingの初期化に失敗
                    ABLog("Problem setting up in-app billing: " + result);
                    m_AbEnable = false;
                    return;
                }

                ABLog("Setup successful. Querying inventory.");
                // Supported turns true here, before the inventory query finishes, so Available can
                // still be false for a while.
                m_AbEnable = true;

                // 全SKUの詳細情報と所有状況を問い合わせる
                List<String> sku = new ArrayList<String>();
                int i;
                for (i=0;i<m_AbSKU.length;++i) {
                    sku.add(m_AbSKU[i]);
                }
                // The true argument asks for item details together with owned purchases, which the
                // listener then stores.
                m_AbHelper.queryInventoryAsync(true, sku, mGotInventoryListener);
            }
        });
    }

    // 終了
    private static void inappDestroy() {
        ABLog("Destroying helper.");
        if (m_AbHelper != null) {
            try {
                // An IllegalArgumentException from dispose is swallowed, and the helper is cleared
                // either way, so Startup must run again before other calls that use the helper.
                m_AbHelper.dispose();
            }
            catch( IllegalArgumentException e ) {
                // dispose時の例外は無視
            }
            m_AbHelper = null;
        }
    }

    // アクティビティ結果の処理
    private static boolean inappActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        ABLog("onActivityResult("+requestCode+","+resultCode+","+data);
        // Returns whether the helper took this result; the caller forwards its onActivityResult
        // here and handles the result itself when false.
        boolean ret = m_AbHelper.handleActivityResult(requestCode, resultCode, data);
        if( ret ) {
            ABLog("onActivityResult handled by IABUtil.");
        }
        return ret;
    }

    // 開発者ペイロードの検証（検証せず常に成功とする）
    private static boolean inappVerifyDeveloperPayload(Purchase p) {
        return true;
    }

    // 開始と終了
    public static boolean InvokeActivityResult(int requestCode, int resultCode, Intent data) { return inappActivityResult(requestCode, resultCode, data); }
    public static void Startup(Activity activity, boolean debug, String base64encodingkey, String[] products) { inappStartup(activity, debug, base64encodingkey, products); }
    public static void Destroy() { inappDestroy(); }
    public static boolean Supported() { return m_AbEnable; }
    public static boolean Available() { return m_AbAvailable; }

    // アイテム情報
    public static String GetName(int skuid) { String s = ""; try{s = m_AbProduct.get(skuid).getTitle();}catch(Exception e){} return s; }
    public static String GetDescription(int skuid) { String s = ""; try{s = m_AbProduct.get(skuid).getDescription();}catch(Exception e){} return s; }
    public static String GetPrice(int skuid) { String s = ""; try{s = m_AbProduct.get(skuid).getPrice();}catch(Exception e){} return s; }

    // 購入
    public static void Purchase(Activity activity, int skuid) {
        // Status 1 is set before launching, and the purchase listener later replaces it with a
        // value from 2 to 6.
        m_AbPurchaseStatus = 1;
        ABLog("Launching purchase flow for gas.");
        String payload = "";
        // skuid indexes m_AbSKU with an empty developer payload; the result comes back through
        // InvokeActivityResult and is matched by RC_REQUEST.
        m_AbHelper.launchPurchaseFlow(activity, m_AbSKU[skuid], RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    // 購入状態の取得
    public static int PurchaseStatus() { return m_AbPurchaseStatus; }

    // 領収書
    public static Purchase Receipt() { return m_AbPurchase.size() == 0 ? null : m_AbPurchase.get(0); }

    // 領収書数を取得
    public static int ReceiptCount() { return m_AbPurchase.size(); }

    // 消費
    public static void Consume(Activity activity, final Purchase purchase) {
        // Status 1 is set at once, while the consume call is posted to the UI thread and finishes
        // asynchronously in mConsumeFinishedListener.
        m_AbConsume = 1;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_AbHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        });
    }

    // 消費状態の取得
    public static int ConsumeStatus() { return m_AbConsume; }
}
