/*
 * Stand-in for OpenIAB (org.onepf.oms, an in-app billing library for several app stores; not
 * served). No app store is connected here, so the store answers unpaid: setup reports failure,
 * no purchase is ever owned and purchase flows fail. Only the members the app calls.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    private static final int BILLING_UNAVAILABLE = 3;

    private final Options mOptions;

    public OpenIabHelper(Context context, Options options) {
        mOptions = options;
    }

    /**
     * This does nothing here, whereas in OpenIAB it switches the library's debug logging on or
     * off.
     */
    public static void enableDebugLogging(boolean enabled) {
    }

    /** Null: no app store is connected. */
    public String getConnectedAppstoreName() {
        return null;
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        // The listener is called at once on the caller's thread, before startSetup returns,
        // whereas OpenIAB finishes setup asynchronously. The inventory query and the purchase flow
        // below also answer at once.
        listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No app store with billing is available."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    IabHelper.QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_UNAVAILABLE, "No app store with billing is available."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "No app store with billing is available."), null);
    }

    public static class Options {

        final int mVerifyMode;
        final Map<String, String> mStoreKeys;

        Options(int verifyMode, Map<String, String> storeKeys) {
            mVerifyMode = verifyMode;
            mStoreKeys = storeKeys;
        }

        public static class Builder {
            private int mVerifyMode;
            private final Map<String, String> mStoreKeys = new HashMap<>();

            public Builder setVerifyMode(int verifyMode) {
                mVerifyMode = verifyMode;
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                mStoreKeys.putAll(storeKeys);
                return this;
            }

            public Options build() {
                return new Options(mVerifyMode, mStoreKeys);
            }
        }
    }
}
