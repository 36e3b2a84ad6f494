/*
 * Holds, for one SKU, its store details, its current purchase and its latest purchase-history
 * record as a mutable triple. IABManager's separate billing callbacks fill these slots
 * independently, so any of the three may be null at a given time. The type checks read only the
 * details slot, and the shared comparator orders bundles for display.
 */
package com.evberel.inapp;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Triple;

public class PurchaseBundle extends Triple<SkuDetails, Purchase, PurchaseHistoryRecord> {
    /**
     * Comparator ordered
     * 1. null bundles / bundles without sku details first
     * 2. in-app items before subscriptions
     * 3. price (ascending)
     */
    public static final Comparator<PurchaseBundle> Comparator = (bundle1, bundle2) -> {
        if (bundle1 == null || bundle2 == null) {
            if (bundle1 == bundle2) {
                return 0;
            } else {
                return (bundle1 == null) ? -1 : 1;
            }
        }

        SkuDetails skuDetails1 = bundle1.getLeft();
        SkuDetails skuDetails2 = bundle2.getLeft();

        // A bundle created by a purchase or history callback before its details arrive ends up
        // here and sorts ahead.
        if (skuDetails1 == null || skuDetails2 == null) {
            if (skuDetails1 == skuDetails2) {
                return 0;
            } else {
                return (skuDetails1 == null) ? -1 : 1;
            }
        }

        if (TextUtils.equals(skuDetails1.getType(), skuDetails2.getType())){
            // Prices are in micros, so a 1,990,000 item sorts before a 9,990,000 one.
            return Long.compare(skuDetails1.getPriceAmountMicros(), skuDetails2.getPriceAmountMicros());
        } else {
            // in-app items are sorted before subscriptions
            return skuDetails1.getType().equalsIgnoreCase(BillingClient.SkuType.INAPP) ? -1 : 1;
        }
    };

    /**
     * These fields back Triple's accessors, start null and change only through the setters below.
     */
    private SkuDetails mSkuDetails;
    private Purchase mPurchase;
    private PurchaseHistoryRecord mPurchaseHistory;


    /**
     * Stays null until SKU details are cached, so IABManager's queryPurchases never clears the
     * purchase in such a bundle.
     */
    public String getSkuType() {
        return (mSkuDetails != null) ? mSkuDetails.getType() : null;
    }

    public boolean isConsumableInAppItem() {
        return (mSkuDetails != null && com.android.billingclient.api.BillingClient.SkuType.INAPP.equals(mSkuDetails.getType()));
    }

    public boolean isSubscription() {
        return (mSkuDetails != null && com.android.billingclient.api.BillingClient.SkuType.SUBS.equals(mSkuDetails.getType()));
    }

    public void setLeft(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }

    @Override
    public SkuDetails getLeft() {
        return mSkuDetails;
    }

    public void setMiddle(Purchase purchase) {
        mPurchase = purchase;
    }

    @Override
    public Purchase getMiddle() {
        return mPurchase;
    }

    public void setRight(PurchaseHistoryRecord purchaseHistory) {
        mPurchaseHistory = purchaseHistory;
    }

    @Override
    public PurchaseHistoryRecord getRight() {
        return mPurchaseHistory;
    }
}
