/*
 * Stand-in for Google Play's in-app billing helper classes (Inventory): the details of the SKUs
 * asked for, and the purchases the user owns. The stand-in's store sells nothing by itself, so it
 * reports no owned purchases.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public Purchase getPurchase(String sku) { return null; }
}
