/*
 * Stand-in for OpenIAB (org.onepf.oms, an in-app billing library for several app stores; not
 * served). No app store is connected here, so the store answers unpaid: setup reports failure,
 * no purchase is ever owned and purchase flows fail. Only the members the app calls.
 */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private String mItemType;
    private String mSku;
    private String mDeveloperPayload;
    private int mPurchaseState;
    private long mPurchaseTime;

    public Purchase(String itemType) {
        mItemType = itemType;
    }

    public String getItemType() { return mItemType; }

    public void setItemType(String itemType) { mItemType = itemType; }

    public String getSku() { return mSku; }

    public void setSku(String sku) { mSku = sku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public int getPurchaseState() { return mPurchaseState; }

    public long getPurchaseTime() { return mPurchaseTime; }
}
