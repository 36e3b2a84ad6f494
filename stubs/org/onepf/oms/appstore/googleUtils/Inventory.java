/*
 * Stand-in for OpenIAB (org.onepf.oms, an in-app billing library for several app stores; not
 * served). No app store is connected here, so the store answers unpaid: setup reports failure,
 * no purchase is ever owned and purchase flows fail. Only the members the app calls.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The items a store knows and the purchases the user owns; here always empty. */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public Map<String, SkuDetails> getSkuMap() {
        return mSkuMap;
    }
}
