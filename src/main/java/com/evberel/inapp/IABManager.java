package com.evberel.inapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evberel.enums.AppType;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IABManager implements BillingClientStateListener,
        PurchasesUpdatedListener,
        PurchaseHistoryResponseListener,
        ConsumeResponseListener,
        SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener {
    private static final String TAG = "IABManager";

    public static final String STORE_NAME_GOOGLE = "com.google.play";

    /**
     * DO NOT CHANGE OR YOUR USERS LOOSE THEIR PAID PRODUCTS!
     */
    public static final String SKU_signature_subscription = "com.google.play.evberel.sku_signature_subscription";
    public static final String SKU_signature_subscription_year = "com.google.play.evberel.sku_signature_subscription_year";

    private boolean mIsEnterpriseVersion;

    private BillingClient mBillingClient;

    /**
     * HashMap containing all SKUs which are availabe
     * -> for subscriptions (it is assumed there are no paid InApp items available)
     */
    private final HashMap<String, ArrayList<String>> mAvailableSKUs = new HashMap<String, ArrayList<String>>() {{
        put(BillingClient.SkuType.INAPP, new ArrayList<> ());
        put(BillingClient.SkuType.SUBS, new ArrayList<>(Arrays.asList(IABManager.SKU_signature_subscription, IABManager.SKU_signature_subscription_year)));
    }};

    /**
     * HashMap caching per SKU
     * -> the SKU details
     * -> the purchased item
     * -> the purchase history
     */
    private HashMap<String, PurchaseBundle> mIabItems;

    private static IABManager sSharedInstance;

    private IABManager(boolean isEnterpriseVersion) {
        mIsEnterpriseVersion = isEnterpriseVersion;

        mIabItems = new HashMap<String, PurchaseBundle>();

        mBillingClient = BillingClient.newBuilder(AppContext.mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public static synchronized IABManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new IABManager(false);
        }
        return sSharedInstance;
    }

    public static synchronized void onDestroy() {
        if (sSharedInstance != null) {
            if (sSharedInstance.mBillingClient != null && sSharedInstance.mBillingClient.isReady()) {
                sSharedInstance.mBillingClient.endConnection();
            }
            sSharedInstance.mBillingClient = null;
        }
    }

    public synchronized void connect() {
        if (mIsEnterpriseVersion) {
            return;
        }

        if (mBillingClient != null) {
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(this);
                // -> onBillingSetupFinished() will be calles
            } else {
                // check support of subscriptions
                BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // query subscriptions
                    queryPurchases(BillingClient.SkuType.SUBS);
                }

                // query in-app purchases
                queryPurchases(BillingClient.SkuType.INAPP);
            }
        }
    }

    public boolean isEnterpriseVersionWithLicense() {
        if (AppContext.isStandaloneApp() && !LicenseHandler.isLicensed()) {
            return false;
        }

        return isEnterpriseVersion();
    }

    public boolean isEnterpriseVersion() {
        return mIsEnterpriseVersion;
    }

    public synchronized boolean hasValidSubscription(Purchase purchase) {
        boolean validPayload = false;
        boolean validState = false;
        if (purchase != null) {
            // check payload validation
            validPayload = verifyDeveloperPayload(purchase);

            // check purchase state
            if (validPayload) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                    validState = true;
                }
            }
        }

        return validPayload && validState;
    }

    public synchronized boolean hasValidSignatureSubscription() {
        if (mIabItems != null) {
            for (PurchaseBundle bundle : mIabItems.values()) {
                if (bundle != null && hasValidSubscription(bundle.getMiddle())) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean isInventoryAvailable() {
        if (mIabItems != null && !mIabItems.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized HashMap<String, PurchaseBundle> getIabItems() {
        return mIabItems;
    }

    /**
     * Gets the details of a Sku, including the price, by Sku ID.
     * @param skuType sku type (Product or Subscription)
     */
    private synchronized void querySkuDetailsAsync(@BillingClient.SkuType String skuType) {
        if (mBillingClient == null || mAvailableSKUs == null || !mBillingClient.isReady()) {
            return;
        }

        if (!TextUtils.isEmpty(skuType) && mAvailableSKUs.containsKey(skuType) && mAvailableSKUs.get(skuType) != null && mAvailableSKUs.get(skuType).size() > 0) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(mAvailableSKUs.get(skuType)).setType(skuType);
            mBillingClient.querySkuDetailsAsync(params.build(), this);
        }
    }

    /**
     * Get purchases for given sku type
     * (in case the device is online or not - if not we'll have to wait until connect)
     * @param skuType sku type (Product or Subscription)
     */
    private synchronized void queryPurchases(@BillingClient.SkuType String skuType) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return;
        }

        if (mIabItems == null) {
            return;
        }

        if (!TextUtils.isEmpty(skuType)) {
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(skuType);
            if (purchasesResult != null && purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // first guess all items should be set to null (to have a cached result)
                // -> if there is something in the purchases result, replace entries!
                ArrayList<String> skusToRemove = new ArrayList<String>();
                for (Map.Entry<String, PurchaseBundle> iabItem : mIabItems.entrySet()) {
                    if (iabItem != null && !TextUtils.isEmpty(iabItem.getKey()) && iabItem.getValue() != null && skuType.equals(iabItem.getValue().getSkuType())) {
                        skusToRemove.add(iabItem.getKey());
                    }
                }

                // add items that are available
                for(Purchase curPurchase : purchasesResult.getPurchasesList()) {
                    PurchaseBundle bundle = mIabItems.get(curPurchase.getSkus().get(0));
                    if (bundle == null) {
                        bundle = new PurchaseBundle();
                    }

                    bundle.setMiddle(curPurchase);
                    mIabItems.put(curPurchase.getSkus().get(0), bundle);


                    // acknowledge non-acknowledged purchase
                    acknowledgePurchaseAsync(curPurchase);


                    // -> sku detail & history will be added later (asynchronously)

                    // remove sku from list of entries that need to be removed
                    skusToRemove.remove(curPurchase.getSkus().get(0));
                }


                // remove all Purchases of give skuType, which were not active anymore!
                for (String curRemoveSku : skusToRemove) {
                    if (mIabItems.containsKey(curRemoveSku)) {
                        PurchaseBundle bundle = mIabItems.get(curRemoveSku);
                        if (bundle != null) {
                            bundle.setMiddle(null);
                            mIabItems.put(curRemoveSku, bundle);
                        }
                    }
                }


                // do license combination update
                LicenseCombinationHandler.sharedInstance().updateCombinationType();
            }
		}
	}

	/**
     * Get purchase history for given sku type (Subscription, Product)
     * (in case the device is online or not - if not we'll have to wait until connect)
     * @param skuType sku type (Subscription, Product)
     */
    private synchronized void queryPurchaseHistoryAsync(@BillingClient.SkuType String skuType) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return;
        }

        mBillingClient.queryPurchaseHistoryAsync(skuType, this);
    }

    /**
     * Purchases supplied Sku
     * @param skuDetails the sku details
     */
	public synchronized void launchBillingFlow(SkuDetails skuDetails) {
		if (mBillingClient == null || !mBillingClient.isReady() || AppContext.mCurrentActivity == null) {
			return;
		}

        BillingFlowParams.Builder builder =BillingFlowParams.newBuilder();
		builder.setSkuDetails(skuDetails);

		mBillingClient.launchBillingFlow(AppContext.mCurrentActivity, builder.build());
	}

    /**
     * Consume a purchace
     * @param purchaseToken the purcahce token
     */
    public synchronized void consumeAsync(String purchaseToken) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return;
        }

        ConsumeParams.Builder params = ConsumeParams.newBuilder();
        params.setPurchaseToken(purchaseToken);
        mBillingClient.consumeAsync(params.build(), this);
    }

    /**
     * Acknowledge a purchace
     * @param purchase the purchase
     */
    public synchronized void acknowledgePurchaseAsync(Purchase purchase) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return;
        }

        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) { // only purchased, not yet acknowledged purchases
            return;
        }

        AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
        params.setPurchaseToken(purchase.getPurchaseToken());
        mBillingClient.acknowledgePurchase(params.build(), this );
    }

    public synchronized boolean isPaying() {
		return (hasValidSignatureSubscription() || isEnterpriseVersionWithLicense());
	}

    public boolean enableInAppPurchases() {
        return (!mIsEnterpriseVersion);
    }

	/**
     * Verifies the developer payload of a purchase.
     *
     * This implementation doesn't do any validation,
     * it's just returning true here.
     *
     * @param purchase The purchase to verify.
     * @return true if the developer payload is valid, false if not.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        // get the developer payload from the purchase and verify it

        String payload = purchase.getDeveloperPayload();

        // -> WE DO NOT USE DEVELOPER PAYLOAD, SO IT IS NOT CHECKED HERE!

        return true;
    }

    public static String getCroppedSKUTitle(String skuTitle) {
        if (skuTitle != null) {
            // cut away description from sku
            int iMaxCount = 0;
            if (skuTitle.contains("(")) {
                // if after name there is a description in brackets, cut that
                iMaxCount = skuTitle.lastIndexOf("(");
            } else {
                iMaxCount = skuTitle.length();
            }

            return skuTitle.substring(0, iMaxCount - 1);
        } else {
            return null;
        }
    }

    private void checkShowAdvertismentDialog() {
        // check promotion
        boolean showPromotion = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_app_in_store_add), AppContext.mResources.getBoolean(R.bool.pref_default_show_app_in_store_add));
        if (AppContext.isClientApp() && !mIsEnterpriseVersion && !isPaying() && showPromotion) {
            // check promotion
            SIGNificantLog.d(TAG, "checkShowAdvertismentDialog() => show promotion dialog");
            String storePackageName = AppContext.getProductPackageName(AppType.SIGNificant4AndroidStandalone);
            Bundle args = new Bundle();
            args.putString("storePackageName", storePackageName);
            AppContext.mCurrentActivity.showDialog(98, args);
        }
    }

    public void manageSubscription(Purchase purchase) {
        if (hasValidSubscription(purchase)) {
            launchSubscriptionManagementWithinStore(String.format("https://play.google.com/store/account/subscriptions?sku=%1$s&package=%2$s", purchase.getSkus().get(0), AppContext.mContext.getPackageName()));
        } else {
            // goto subscription overview, as there is no active sub!
            manageSubscriptions();
        }
    }

    public void manageSubscriptions() {
        launchSubscriptionManagementWithinStore("https://play.google.com/store/account/subscriptions");
    }

    private void launchSubscriptionManagementWithinStore(String subscriptionManagementLink) {
        if (AppContext.mCurrentActivity != null && !TextUtils.isEmpty(subscriptionManagementLink)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(subscriptionManagementLink));
            AppContext.mCurrentActivity.startActivity(intent);
        }
    }

    @Override
    public synchronized void onBillingSetupFinished(BillingResult billingResult) {
        SIGNificantLog.i(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        if (mBillingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // check support of subscriptions
            BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // query sku details for subscription
                querySkuDetailsAsync(BillingClient.SkuType.SUBS);


                // query subscription
                queryPurchases(BillingClient.SkuType.SUBS);


                // query subs history
                queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS);
            }


            // query sku details for in-apps
            querySkuDetailsAsync(BillingClient.SkuType.INAPP);


            // query in-app purchases
            queryPurchases(BillingClient.SkuType.INAPP);


            // query in-app history
            queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP);
		}
	}

    @Override
    public synchronized void onBillingServiceDisconnected() {
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        SIGNificantLog.i(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        if (purchases != null && mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // check/handle all purchases
            for (Purchase purch : purchases) {
                SIGNificantLog.i(TAG, "onPurchasesUpdated, Purchase finished ... purchase: " + purch.getSkus().get(0));

                SIGNificantLog.i(TAG, "onPurchasesUpdated => Purchase of '" + purch.getSkus().get(0) + "' returned state: " + purch.getPurchaseState());

                if (!verifyDeveloperPayload(purch)) {
                    SIGNificantLog.w(TAG, "onPurchasesUpdated => payload not valid!");
                    continue;
                }

                // add purchase to caching HashMap
                PurchaseBundle bundle = mIabItems.get(purch.getSkus().get(0));
                if (bundle == null) {
                    bundle = new PurchaseBundle();
                }

                bundle.setMiddle(purch);
                mIabItems.put(purch.getSkus().get(0), bundle);


                // ackn(if purchase not yet acknowledged)
                acknowledgePurchaseAsync(purch);
            }
        }
    }

    @Override
    public synchronized void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
        SIGNificantLog.i(TAG, "onPurchaseHistoryResponse: " + billingResult.getResponseCode());
        if (purchaseHistoryRecords != null && mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // check/handle all purchases history
            for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                // add purchase history to caching HashMap
                PurchaseBundle bundle = mIabItems.get(record.getSkus().get(0));
                if (bundle == null) {
                    bundle = new PurchaseBundle();
                }
                bundle.setRight(record);
                mIabItems.put(record.getSkus().get(0), bundle);
            }
        }
    }

    @Override
    public synchronized void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

    }

    @Override
    public synchronized void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        SIGNificantLog.i(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
        if (skuDetailsList != null && mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (SkuDetails skuDetails : skuDetailsList) {
                // add sku details to caching HashMap
                PurchaseBundle bundle = mIabItems.get(skuDetails.getSku());
                if (bundle == null) {
                    bundle = new PurchaseBundle();
                }
                bundle.setLeft(skuDetails);
                mIabItems.put(skuDetails.getSku(), bundle);
            }

            // since we have the result of the query nwo, lets see if we should show the dialog
            checkShowAdvertismentDialog();

            if (AppContext.mCurrentActivity != null) {
                SIGNificantLog.d(TAG, "onSkuDetailsResponse, invalidating OptionsMenu!");
                AppContext.mCurrentActivity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public synchronized void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        SIGNificantLog.i(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // check support of subscriptions
            BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // query subscriptions
                queryPurchases(BillingClient.SkuType.SUBS);
            }

            // query in-app purchases
            queryPurchases(BillingClient.SkuType.INAPP);
        }
    }
}
