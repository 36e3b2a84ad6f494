/*
 * Presents purchasable billing products in an expandable list with two fixed groups: in-app items
 * at group position 0 and subscriptions at position 1. The constructor splits the incoming
 * PurchaseBundle values into one list per SKU type, drops other types, sorts each list and stores
 * it in mPurchaseList under its type. getGroupView and getChildView map a group position to its
 * SKU type, read their data through getChildrenCount and getChild, and fill recycled rows through
 * holder objects kept in each view's tag. Each child's buy button hands its SkuDetails to the
 * action callback given at construction.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evberel.helper.AppContext;
import com.evberel.inapp.IABManager;
import com.evberel.inapp.PurchaseBundle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.IABPurchaseDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for InAppPurchase list
 *
 * The Adapter holds 2 lists (lInApp and lSubscriptions) of purchasable items
 * and should be used with an expandableListView.
 *
 * Both groups may hold items or not.
 */
@SuppressLint("InflateParams")
public class IABAdapter extends ArrayAdapter<HashMap<String, HashMap<SkuDetails, Purchase>>> implements
ExpandableListAdapter {
    
	//------------------------------------------------------------------------------------------------------
    // containers for GroupItem (icon, title, count of items) and childItem (icon, title, type. purchase)
    //------------------------------------------------------------------------------------------------------
    
    public static class InAppItemGroupContainer {
        /**
         * View holder for a group row; it is created once when the row is inflated, stored as the
         * view's tag and reused when the list recycles that view.
         */
        public ImageView mGroupIcon;
        public TextView mGroupTitle;
        public TextView mChildInGroupCount;
    }

    /**
     * View holder for a child row, cached in the view's tag like the group holder so that
     * findViewById runs only when a row is first inflated.
     */
    public static class InAppItemContainer {
        public RelativeLayout mContainer;
        public ImageView mItemType;
        public TextView mItemTitle;
        public TextView mItemDescription;
        public TextView mPurchaseTime;
        public TextView mPurchaseState;
        public TextView mItemTypeText;
        public Button mBuyButton;
    }
    //------------------------------------------------------------------------------------------------------
    

    // action callback
    private IABPurchaseDialog.InvokePurchaseAction mInvokePurchaseAction;

    // lists for inApp and subscription purchases
    private HashMap<String, ArrayList<PurchaseBundle>> mPurchaseList;

    /**
     * Adapter for list of purchasable items in a nice way
     *
     * @param lPurchaseBundles List of available purchases. Either inApp or subscription. This list may be empty
     *                         or NULL.
     */
    public IABAdapter(final HashMap<String, PurchaseBundle> lPurchaseBundles,
                      final IABPurchaseDialog.InvokePurchaseAction iAction) {
        // The ArrayAdapter's own item list stays empty; every row the list shows comes from
        // mPurchaseList through the ExpandableListAdapter methods below.
        super(AppContext.mCurrentActivity, R.layout.inapp_purchase_group);
        // ---------------------------------------------------------------------------------------------

        // set purchase action callback
        mInvokePurchaseAction = iAction;

        // After the constructor this map always holds exactly two entries, INAPP and SUBS, even
        // when both lists are empty, so both groups are always shown.
        mPurchaseList = new HashMap<>();

        // split items in well-named lists
        ArrayList<PurchaseBundle> lInApp = new ArrayList<>();
        ArrayList<PurchaseBundle> lSubscriptions = new ArrayList<>();

        // A null or empty map yields two empty groups rather than a failure.
        if (null != lPurchaseBundles) {
            for (Map.Entry<String, PurchaseBundle> purchaseBundleEntry : lPurchaseBundles.entrySet()) {
                // Null entries and null bundles are skipped, and bundles whose SKU type is neither
                // SUBS nor INAPP fall to the default branch and are dropped. Example: bundles of
                // types SUBS, INAPP and SUBS give one in-app child and two subscription children.
                if (null != purchaseBundleEntry && null != purchaseBundleEntry.getValue()) {
                    switch (purchaseBundleEntry.getValue().getSkuType()) {
                        case BillingClient.SkuType.SUBS:
                            lSubscriptions.add(purchaseBundleEntry.getValue());
                            break;

                        case BillingClient.SkuType.INAPP:
                            lInApp.add(purchaseBundleEntry.getValue());
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // sort lists
        Collections.sort(lInApp, PurchaseBundle.Comparator);
        // Sorting happens only here; the order from PurchaseBundle.Comparator is the order shown,
        // and childPosition indexes into these sorted lists.
        Collections.sort(lSubscriptions, PurchaseBundle.Comparator);

        // The keys must match what getSkuTypeForGroupPosition returns, since every lookup goes
        // through that mapping.
        mPurchaseList.put(BillingClient.SkuType.INAPP, lInApp);
        mPurchaseList.put(BillingClient.SkuType.SUBS, lSubscriptions);
    }

    //------------------------------------------------------------------------------------------------------
    // views for groups and children
    //------------------------------------------------------------------------------------------------------

    @Override
    public View getGroupView(final int groupPosition,
                             final boolean isExpanded,
                             final View convertView,
                             final ViewGroup parent) {
        InAppItemGroupContainer cGroupItemContainer;
        View vGroupView;
        String sSkuType;

        // Inflates the row and binds the holder only for a new view; a recycled convertView
        // already carries its holder in the tag.
        if (null == convertView) {
            vGroupView = AppContext.getLayoutInflater(true).inflate(R.layout.inapp_purchase_group, null);
            cGroupItemContainer = new InAppItemGroupContainer();

            cGroupItemContainer.mGroupIcon = vGroupView.findViewById(R.id.inapp_purchase_group_icon);
            cGroupItemContainer.mGroupTitle = vGroupView.findViewById(R.id.inapp_purchase_group_title);
            cGroupItemContainer.mChildInGroupCount = vGroupView.findViewById(R.id.inapp_purchase_group_number_items);

            vGroupView.setTag(cGroupItemContainer);
        } else {
            vGroupView = convertView;
            cGroupItemContainer = (InAppItemGroupContainer) vGroupView.getTag();
        }

        // get values for group
        sSkuType = getSkuTypeForGroupPosition(groupPosition);

        // Only the two SKU types can occur here because group positions map to INAPP or SUBS; the
        // title is set on every bind since a recycled view may have shown the other group.
        switch(sSkuType) {
            case BillingClient.SkuType.INAPP:
                cGroupItemContainer.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_available_inapp_items));
                break;

            case BillingClient.SkuType.SUBS:
                cGroupItemContainer.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_available_subscriptions));
                break;
        }

        // The count from getChildrenCount fills the placeholder of the resource format string, so
        // an empty group shows 0.
        cGroupItemContainer.mChildInGroupCount.setText(String.format(AppContext.mResources.getString(R.string.inapp_available_item_count),
                                                                     getChildrenCount(groupPosition)));
        return vGroupView;
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             final boolean isLastChild,
                             final View convertView,
                             final ViewGroup parent) {
        InAppItemContainer cChildItemContainer;
        View vChildView;
        String sSkuType;

        // As for groups, a new row is inflated and its holder cached in the tag; a recycled row
        // reuses its holder.
        if (null == convertView) {
            vChildView = AppContext.getLayoutInflater(true).inflate(R.layout.inapp_purchase_item, null);
            cChildItemContainer = new InAppItemContainer();

            cChildItemContainer.mContainer = vChildView.findViewById(R.id.inapp_purchase_item_container);
            cChildItemContainer.mItemTitle = vChildView.findViewById(R.id.inapp_purchase_item_title);
            cChildItemContainer.mItemDescription = vChildView.findViewById(R.id.inapp_purchase_item_description);
            cChildItemContainer.mPurchaseTime = vChildView.findViewById(R.id.inapp_purchase_item_purchase_time);
            cChildItemContainer.mPurchaseState = vChildView.findViewById(R.id.inapp_purchase_item_purchase_state);
            cChildItemContainer.mItemTypeText = vChildView.findViewById(R.id.inapp_purchase_item_type_text);
            cChildItemContainer.mItemType = vChildView.findViewById(R.id.inapp_purchase_item_type);
            cChildItemContainer.mBuyButton = vChildView.findViewById(R.id.inapp_purchase_item_buy_button);

            vChildView.setTag(cChildItemContainer);
        } else {
            vChildView = convertView;
            cChildItemContainer = (InAppItemContainer) vChildView.getTag();
        }

        // get values for child
        sSkuType = getSkuTypeForGroupPosition(groupPosition);
        // getChild returns null for out-of-range positions; in that case, or when the bundle has
        // no SkuDetails, the view is returned without being rebound.
        final PurchaseBundle bundle = getChild(groupPosition, childPosition);

        // set information for current child
        if (null != bundle && null != bundle.getLeft()) {
            // The bundle's left value is the product's SkuDetails and its middle value the
            // Purchase, which is null for a product that has not been bought.
            final SkuDetails item = bundle.getLeft();
            final Purchase purchase = bundle.getMiddle();

            boolean bBuyButtonIsEnabled;

            // Visibility and the type label follow the group's SKU type, while the buy button
            // below follows item.getType(); both are set on every bind because rows are recycled
            // between groups.
            switch(sSkuType) {
                case BillingClient.SkuType.SUBS:
                    // always show purchase date and purchaseState for subscriptions
                    cChildItemContainer.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext,
                                                                                             R.drawable.ic_action_inapp_subscription));
                    cChildItemContainer.mPurchaseTime.setVisibility(View.VISIBLE);
                    cChildItemContainer.mPurchaseState.setVisibility(View.VISIBLE);

                    cChildItemContainer.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_subscription));
                    break;

                case BillingClient.SkuType.INAPP:
                    // show purchase date only for purchased and purchaseState only for pending inApp items
                    cChildItemContainer.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext,
                                                                                             R.drawable.ic_action_inapp_subscription));
                    // An in-app row shows its purchase time only when the purchase is PURCHASED
                    // and its state line only when it is PENDING; with no purchase both lines are
                    // hidden.
                    cChildItemContainer.mPurchaseTime.setVisibility(((null != purchase && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState())
                                                                     ? View.VISIBLE
                                                                     : View.GONE));
                    cChildItemContainer.mPurchaseState.setVisibility(((null != purchase && Purchase.PurchaseState.PENDING == purchase.getPurchaseState())
                                                                      ? View.VISIBLE
                                                                      : View.GONE));

                    cChildItemContainer.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_consumable));
                    break;
            }

            final String fullTitle = item.getTitle();
            final String croppedTitle = IABManager.getCroppedSKUTitle(fullTitle);

            // set title
            String sHeader = fullTitle;

            // A null result from getCroppedSKUTitle falls back to the full title from SkuDetails.
            if (null != croppedTitle) {
                sHeader = croppedTitle;
            }
            cChildItemContainer.mItemTitle.setText(sHeader);

            // set description
            cChildItemContainer.mItemDescription.setText(item.getDescription());

            // set buyButton enabled state and text
            switch(item.getType()) {
                // Subscriptions are buyable only while the manager reports no paying state; in-app
                // items stay enabled unless their purchase is PENDING, so a PURCHASED in-app item
                // keeps an enabled button; any other type disables it.
                case BillingClient.SkuType.SUBS:
                    bBuyButtonIsEnabled = !IABManager.sharedInstance().isPaying();
                    break;

                case BillingClient.SkuType.INAPP:
                    bBuyButtonIsEnabled = null == purchase || Purchase.PurchaseState.PENDING != purchase.getPurchaseState();
                    break;

                default:
                    bBuyButtonIsEnabled = false;
                    break;
            }

            cChildItemContainer.mBuyButton.setEnabled(bBuyButtonIsEnabled);
            // The button shows the price string from SkuDetails instead of a fixed label.
            cChildItemContainer.mBuyButton.setText(item.getPrice());

            // The whole row mirrors the button's enabled state.
            vChildView.setEnabled(bBuyButtonIsEnabled);

            final InAppItemContainer fCChildItemContainer = cChildItemContainer;

            // invoke purchase on buy button click
            cChildItemContainer.mBuyButton.setOnClickListener(v -> {
                // A new listener replaces the old one on each bind, so a recycled row always buys
                // the item it currently shows; with no callback the click does nothing.
                if (null != mInvokePurchaseAction) {
                    mInvokePurchaseAction.invokePurchase(item);
                }
            });

            if (null != purchase) {
                // set purchaseTime
                String sPurchaseTime = "";
                // getPurchaseTime is in milliseconds since the epoch, which Date takes directly;
                // the formatter uses the default locale's date and time style.
                Date purchaseDate = new Date(purchase.getPurchaseTime());
                DateFormat formatter = DateFormat.getDateTimeInstance();

                if (null != formatter) {
                    sPurchaseTime = formatter.format(purchaseDate);
                } else {
                    sPurchaseTime = purchaseDate.toLocaleString();
                }

                fCChildItemContainer.mPurchaseTime.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseTime),
                                                                         sPurchaseTime));

                // set purchaseState
                String sPurchaseState = null;

                // A subscription in PURCHASED state reads as canceled once it no longer
                // auto-renews, while a PURCHASED in-app item always reads as purchased; the chosen
                // label fills the placeholder of the purchaseState format string.
                switch(purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        if (BillingClient.SkuType.SUBS.equals(item.getType())) {
                            sPurchaseState = (purchase.isAutoRenewing()
                                              ? AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_purchased)
                                              : AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_canceled));
                        } else {
                            sPurchaseState = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_purchased);
                        }
                        break;

                    case Purchase.PurchaseState.PENDING:
                        sPurchaseState = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_pending);
                        break;

                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        sPurchaseState = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_unspecified);
                        break;
                }

                fCChildItemContainer.mPurchaseState.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState), sPurchaseState));
            } else {
                // Clearing is needed because a recycled row may still carry the time and state of
                // another product.
                fCChildItemContainer.mPurchaseTime.setText("");
                fCChildItemContainer.mPurchaseState.setText("");
            }
        }

        return vChildView;
    }

    //------------------------------------------------------------------------------------------------------
    // implementation of ExpandableListAdapter
    //------------------------------------------------------------------------------------------------------

    @Override
    public int getCount() {
        // Mirrors getGroupCount, so ArrayAdapter's count is the number of groups, which is 2 after
        // construction.
        return null != mPurchaseList ? mPurchaseList.size() : 0;
    }

    @Override
    public int getGroupCount() {
        return null != mPurchaseList ? mPurchaseList.size() : 0;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        int iChildrenCount = 0;

        // The map size serves as the group count; without this check getSkuTypeForGroupPosition
        // would map a position such as 7 to SUBS and return that list's size.
        if (null != mPurchaseList &&
            groupPosition >= 0 &&
            groupPosition < mPurchaseList.size()) {
            String sSkuType = getSkuTypeForGroupPosition(groupPosition);
            ArrayList<PurchaseBundle> iChildList = mPurchaseList.get(sSkuType);
            iChildrenCount =  null != iChildList ? iChildList.size() : 0;
        }

        return iChildrenCount;
    }

    @Override
    public ArrayList<PurchaseBundle> getGroup(final int groupPosition) {
        // No range check here: any position other than 0 returns the subscription list.
        return null != mPurchaseList ? mPurchaseList.get(getSkuTypeForGroupPosition(groupPosition)) : null;
    }

    @Override
    public PurchaseBundle getChild(final int groupPosition, final int childPosition) {
        PurchaseBundle lInAppItem = null;

        // Both indices are checked, so any out-of-range pair yields null instead of an exception.
        if (null != mPurchaseList &&
            groupPosition >= 0 &&
            groupPosition < mPurchaseList.size()) {
            ArrayList<PurchaseBundle> iChildList = mPurchaseList.get(getSkuTypeForGroupPosition(groupPosition));
            if (null != iChildList &&
                childPosition >= 0 &&
                childPosition < iChildList.size()) {
                lInAppItem = iChildList.get(childPosition);
            }
        }

        return lInAppItem;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Every group, child and combined id below is 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return 0;
    }

    @Override
    public void onGroupExpanded(final int groupPosition) {
        // not needed

    }

    @Override
    public void onGroupCollapsed(final int groupPosition) {
        // not needed

    }

    @Override
    public long getCombinedChildId(final long groupId, final long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(final long groupId) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every group and child reports enabled and selectable; disabling happens only through the
        // buy button and row view in getChildView.
        return true;
    }


    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    //------------------------------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------------------------------
    private String getSkuTypeForGroupPosition(final int groupPosition) {
        // Position 0 maps to in-app and every other value, negative ones included, to
        // subscriptions, which is why callers needing range safety check bounds first.
        return groupPosition == 0
               ? BillingClient.SkuType.INAPP
               : BillingClient.SkuType.SUBS;
    }
}
