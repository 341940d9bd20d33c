/*
 * Runs the billing plug-in through the example activity against IabHelper, whose setup succeeds
 * only when the Play Store package is installed and whose catalog gives the SKU details. Setup,
 * inventory and consume callbacks are posted to the main looper, so tests idle it before checking.
 * A purchase goes from Purchase, which starts the store screen for a result, through the
 * activity's onActivityResult into InvokeActivityResult and handleActivityResult. The tests expect
 * status 1 while a purchase or consume waits, then for purchases 2 on a store failure, 3 on
 * cancel, 5 on an unknown SKU and 6 when paid, and for consumes 2 on success and 3 on failure.
 */
package com.galroto.inappbillingproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.galroto.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingProxyTest {
    // The game starts with the Play Store on the device, or without it
    private static ActivityController<ExampleActivity> launch(boolean store) {
        if (store) {
            PackageInfo playStore = new PackageInfo();
            playStore.packageName = IabHelper.STORE_PACKAGE;
            // Installing the store package makes startSetup's package lookup succeed; without it
            // setup reports billing unavailable.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        }
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Drains the posted setup and inventory callbacks, so SKU details are loaded when the test
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // Buys the SKU at index and answers with the store screen's result, as the store would
    private static void buy(Activity activity, int index, int resultCode, Intent data) {
        InAppBillingProxy.Purchase(activity, index);
        assertEquals(1, InAppBillingProxy.PurchaseStatus());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IabHelper.STORE_PACKAGE, started.intent.getPackage());
        assertEquals(ExampleActivity.PRODUCTS[index], started.intent.getStringExtra("ITEM_ID"));
        // receiveResult calls onActivityResult with the request code the intent was started with,
        // which ExampleActivity hands to InvokeActivityResult.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static Intent paid(String sku, String token) {
        // Response 0 is OK; handleActivityResult does not check the signature, so any text serves.
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA,
                        "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"\"}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "signature");
    }

    @Test
    public void startupSetsUpBillingAndDestroyDisposesIt() {
        ActivityController<ExampleActivity> controller = launch(true);
        assertTrue(InAppBillingProxy.Supported());
        assertTrue(InAppBillingProxy.Available());
        // No receipts after startup, as Inventory.getPurchase reports nothing owned.
        assertEquals(0, InAppBillingProxy.ReceiptCount());
        // Clearing the log makes Destroy's message the first under the proxy's tag.
        ShadowLog.clear();
        controller.destroy();
        assertEquals("Destroying helper.", ShadowLog.getLogsForTag("InAppBillingProxy").get(0).msg);
        assertNull(InAppBillingProxy.m_AbHelper);
    }

    @Test
    public void withoutThePlayStoreBillingIsNotSupported() {
        launch(false);
        assertFalse(InAppBillingProxy.Supported());
        assertFalse(InAppBillingProxy.Available());
        // With no details loaded, GetName gives an empty string rather than null.
        assertEquals("", InAppBillingProxy.GetName(0));
    }

    @Test
    public void detailsOfEachSkuAndNonePastThem() {
        Activity activity = launch(true).get();
        assertEquals("Gem pack (small)", InAppBillingProxy.GetName(0));
        assertEquals("600 gems.", InAppBillingProxy.GetDescription(1));
        assertEquals("¥360", InAppBillingProxy.GetPrice(2));
        // Index 3 lies past the three SKUs in PRODUCTS.
        assertEquals("", InAppBillingProxy.GetPrice(3));

        // A second Startup replaces the SKU list; not_in_store is absent from the catalog, so
        // queryInventoryAsync keeps no details for it.
        InAppBillingProxy.Startup(activity, false, "", new String[] { "gem_pack_small", "not_in_store" });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("¥120", InAppBillingProxy.GetPrice(0));
        assertEquals("", InAppBillingProxy.GetName(1));
    }

    @Test
    public void purchaseCancelledInTheStore() {
        Activity activity = launch(true).get();
        InAppBillingProxy.Purchase(activity, 0);
        // A foreign request code fails handleActivityResult's check, so false is returned and the
        // purchase stays pending.
        assertFalse(InAppBillingProxy.InvokeActivityResult(InAppBillingProxy.RC_REQUEST + 1, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(1, InAppBillingProxy.PurchaseStatus());
        // Purchasing again replaces the pending flow; a cancelled store screen maps to
        // IABHELPER_USER_CANCELLED, status 3.
        buy(activity, 0, Activity.RESULT_CANCELED, new Intent());
        assertEquals(3, InAppBillingProxy.PurchaseStatus());
        assertEquals(0, InAppBillingProxy.ReceiptCount());
    }

    @Test
    public void purchaseStatusBranches() {
        Activity activity = launch(true).get();
        // Response 7 and null data both end as store failures (2); a SKU outside PRODUCTS ends as
        // 5, and none of them leaves a receipt.
        buy(activity, 1, Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_CODE, 7));
        assertEquals(2, InAppBillingProxy.PurchaseStatus());
        buy(activity, 1, Activity.RESULT_OK, null);
        assertEquals(2, InAppBillingProxy.PurchaseStatus());
        buy(activity, 1, Activity.RESULT_OK, paid("other_game_item", "token"));
        assertEquals(5, InAppBillingProxy.PurchaseStatus());
        assertEquals(0, InAppBillingProxy.ReceiptCount());

        // A purchase without a token fails to be consumed and stays held
        buy(activity, 0, Activity.RESULT_OK, paid("gem_pack_small", ""));
        // consumeAsync fails a purchase with an empty token, so the receipt stays held and
        // ConsumeStatus becomes 3 once the callback runs.
        InAppBillingProxy.Consume(activity, InAppBillingProxy.Receipt());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, InAppBillingProxy.ConsumeStatus());
        assertEquals(1, InAppBillingProxy.ReceiptCount());
    }

    @Test
    public void paidPurchaseIsHeldAsReceiptUntilConsumed() {
        Activity activity = launch(true).get();
        buy(activity, 1, Activity.RESULT_OK, paid("gem_pack_large", "token-1"));
        assertEquals(6, InAppBillingProxy.PurchaseStatus());
        assertEquals(1, InAppBillingProxy.ReceiptCount());
        assertEquals("gem_pack_large", InAppBillingProxy.Receipt().getSku());

        InAppBillingProxy.Consume(activity, InAppBillingProxy.Receipt());
        // Still 1 because consumeAsync posts its callback; only the idle below delivers it.
        assertEquals(1, InAppBillingProxy.ConsumeStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, InAppBillingProxy.ConsumeStatus());
        // A successful consume drops the receipt, leaving Receipt() null.
        assertEquals(0, InAppBillingProxy.ReceiptCount());
        assertNull(InAppBillingProxy.Receipt());
    }
}
