/*
 * Shows in-app purchase entries as an expandable list with two groups: index 0 holds subscriptions
 * on offer and index 1 holds purchased items. The caller supplies a list of Purchase lists, one
 * per group. Each child row's title, description and price come from the OpenIABManager inventory,
 * looked up by SKU. Rows of both kinds are recycled through view holders stored in each view's
 * tag, and a subscription row in the available group gets a click handler that starts the purchase
 * flow. A row whose SKU contains "_signature_" is disabled while any item in the purchased group
 * also has such a SKU.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.openiab.IABConfig;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature_sdk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Simple adapter class for showing in app purchase items
 */
@SuppressLint("InflateParams")
public class OpenIABAdapter extends ArrayAdapter<ArrayList<Purchase>> implements ExpandableListAdapter {

    /**
     * Group indices used by the switch statements and by the purchased-group lookup; MAX_INDEX
     * equals the highest group index.
     */
    public final static byte PURCHASED_ITEMS = 1;
    public final static byte AVAILABLE_SUBSCRIPTIONS = 0;
    public final static byte MAX_INDEX = 1;
    /**
     * The outer list is indexed by group and each inner list holds that group's children; a null
     * outer list makes getCount and getGroupCount report 0.
     */
    private ArrayList<ArrayList<Purchase>> mPurchaseList;
    private OpenIABManager mOpenIABManager;

    /**
     * The layout passed to the superclass is not used for rows here, because getGroupView and
     * getChildView inflate their own layouts.
     */
    public OpenIABAdapter(ArrayList<ArrayList<Purchase>> purchases, OpenIABManager openIABManager) {
        super(AppContext.mCurrentActivity, R.layout.inapp_purchase_group);
        setInAppPurchaseItems(purchases);
        setOpenIABManager(openIABManager);
    }

    /**
     * The caller's list is stored as given, and unlike setPurchaseList this does not call
     * notifyDataSetChanged.
     */
    public void setInAppPurchaseItems(ArrayList<ArrayList<Purchase>> puchaseList) {
        mPurchaseList = puchaseList;
    }

    /**
     * Holder for a child row's widgets, kept in the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    public static class InAppItemContainer {
        public RelativeLayout mContainer;
        public TextView mItemTitle;
        public TextView mItemDescription;
        public TextView mItemTypeText;
        public TextView mPurchaseTime;
        public TextView mPurchaseState;
        public ImageView mItemType;
        public Button mBuyButton;
    }

    /**
     * Holder for a group header's widgets, kept in the view tag in the same way as child rows.
     */
    public static class InAppItemGroupContainer {
        public ImageView mGroupIcon;
        public TextView mGroupTitle;
        public TextView mChildInGroupCount;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View rowView = convertView;
        InAppItemGroupContainer viewHolder;

        // A new header is inflated only when there is no recycled view; otherwise the holder is
        // read back from the tag.
        if (rowView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) AppContext.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.inapp_purchase_group, null);
            // well set up the ViewHolder
            viewHolder = new InAppItemGroupContainer();

            viewHolder.mGroupIcon = (ImageView) rowView.findViewById(R.id.inapp_purchase_group_icon);
            viewHolder.mGroupTitle = (TextView) rowView.findViewById(R.id.inapp_purchase_group_title);
            viewHolder.mChildInGroupCount = (TextView) rowView.findViewById(R.id.inapp_purchase_group_number_items);

            // store the holder with the view.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (InAppItemGroupContainer) rowView.getTag();
        }

        // For group positions other than 0 and 1 the title is left as the recycled view had it.
        switch (groupPosition) {

            case AVAILABLE_SUBSCRIPTIONS:
                viewHolder.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_available_subscriptions));
                break;
            case PURCHASED_ITEMS:
                viewHolder.mGroupTitle.setText(AppContext.mResources.getString(R.string.inapp_dialog_purchased_inapp_items));
                break;

            default:
                break;
        }
        // The child count is formatted into the string resource; a group with 3 purchases passes
        // 3.
        viewHolder.mChildInGroupCount.setText(String.format(AppContext.mResources.getString(R.string.inapp_available_item_count), getChildrenCount(groupPosition)));

        return rowView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean lastChild, View convertView,
                             ViewGroup parent) {

        View rowView = convertView;
        InAppItemContainer viewHolder;


        // reuse views
        if (rowView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) AppContext.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.inapp_purchase_item, null);
            // well set up the ViewHolder
            viewHolder = new InAppItemContainer();

            viewHolder.mContainer = (RelativeLayout) rowView.findViewById(R.id.inapp_purchase_item_container);
            viewHolder.mItemTitle = (TextView) rowView.findViewById(R.id.inapp_purchase_item_title);
            viewHolder.mItemDescription = (TextView) rowView.findViewById(R.id.inapp_purchase_item_description);
            viewHolder.mPurchaseTime = (TextView) rowView.findViewById(R.id.inapp_purchase_item_purchase_time);
            viewHolder.mPurchaseState = (TextView) rowView.findViewById(R.id.inapp_purchase_item_purchase_state);
            viewHolder.mItemTypeText = (TextView) rowView.findViewById(R.id.inapp_purchase_item_type_text);

            viewHolder.mItemType = (ImageView) rowView.findViewById(R.id.inapp_purchase_item_type);
            viewHolder.mBuyButton = (Button) rowView.findViewById(R.id.inapp_purchase_item_buy_button);

            // store the holder with the view.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (InAppItemContainer) rowView.getTag();
        }

        // Any exception in binding, such as a bad index or a failed inventory lookup, is printed
        // and makes the method return null instead of a row.
        try {
            Purchase mPurchase = mPurchaseList.get(groupPosition).get(childPosition);
            String itemType = mPurchase.getItemType();
            boolean intentForSKUPurchaseAttached = false;

            // Only items of type "subs" change the icon, button and visibility settings. Available
            // subscriptions show the buy button and hide time and state, while purchased ones do
            // the reverse.
            switch (groupPosition) {

                case AVAILABLE_SUBSCRIPTIONS:
                    if (itemType.equals("subs")) {
                        viewHolder.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_inapp_subscription));
                        viewHolder.mBuyButton.setVisibility(View.VISIBLE);
                        viewHolder.mPurchaseTime.setVisibility(View.GONE);
                        viewHolder.mPurchaseState.setVisibility(View.GONE);
                        viewHolder.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_subscription));
                        intentForSKUPurchaseAttached = true;
                    }
                    break;
                case PURCHASED_ITEMS:
                    if (itemType.equals("subs")) {
                        viewHolder.mItemType.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_inapp_subscription));
                        viewHolder.mBuyButton.setVisibility(View.GONE);
                        viewHolder.mPurchaseTime.setVisibility(View.VISIBLE);
                        viewHolder.mPurchaseState.setVisibility(View.VISIBLE);
                        viewHolder.mItemTypeText.setText(AppContext.mResources.getString(R.string.inapp_item_type_inapp_item_subscription));
                    }
                    break;

                default:
                    break;
            }

            SkuDetails sku_details = mOpenIABManager.getInventory().getSkuDetails(mPurchase.getSku());
            String skuTitle = sku_details.getTitle();
            // A non-null cropped title replaces the full SKU title; otherwise the full title is
            // shown.
            String croppedSKUTitle = OpenIABManager.getCroppedSKUTitle(skuTitle);

            if (croppedSKUTitle != null) skuTitle = croppedSKUTitle;

            viewHolder.mItemTitle.setText(skuTitle);
            viewHolder.mItemDescription.setText(sku_details.getDescription());
            // The button and the whole row are disabled together when the signature rule forbids
            // buying this SKU.
            boolean signatureSubscriptionAvailableForPurchase = checkSignatureSubscriptionAvailableForPurchase(groupPosition, childPosition);
            viewHolder.mBuyButton.setEnabled(signatureSubscriptionAvailableForPurchase);
            rowView.setEnabled(signatureSubscriptionAvailableForPurchase);

            viewHolder.mBuyButton.setText(sku_details.getPrice());
            // The purchase is stored on the button tag so the click handler reads whatever
            // purchase the recycled row is currently bound to, not one captured when the listener
            // was made.
            viewHolder.mBuyButton.setTag(mPurchase);

            // Only rows of type "subs" in the available group reach this with the flag set.
            if (intentForSKUPurchaseAttached) {
                viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOpenIABManager != null) {
                            if (mOpenIABManager.getOpenIABHelper() != null) {
                                // v is the clicked container, so its buy button and that button's
                                // tag give the purchase for this row.
                                Button mBuyButtonInPopup = (Button) v.findViewById(R.id.inapp_purchase_item_buy_button);
                                Purchase clickedPurchase = (Purchase) mBuyButtonInPopup.getTag();
                                SkuDetails sku_details = mOpenIABManager.getInventory().getSkuDetails(clickedPurchase.getSku());
                                String itemType = clickedPurchase.getItemType();

                                if (clickedPurchase != null) {
                                    SIGNificantLog.d("Purchase intent called for item: " + sku_details.getSku());

                                    // Only subscriptions start the flow. The payload is built from
                                    // the SKU, and the result goes to the manager's
                                    // purchase-finished listener.
                                    if (itemType.equals("subs")) {
                                        String payload = IABConfig.generateSKUPayloadString(clickedPurchase.getSku());
                                        mOpenIABManager.getOpenIABHelper().launchPurchaseFlow(AppContext.mCurrentActivity, clickedPurchase.getSku(), itemType,
                                                56, mOpenIABManager.getPurchaseFinishedListener(), payload);
                                    }
                                }
                            }
                        }

                    }
                });
            }

            // Purchase time is taken as milliseconds since the epoch and formatted with the
            // default date-time format, with toLocaleString as the fallback if no format instance
            // is returned.
            Date purchasedDate = new Date(mPurchase.getPurchaseTime());
            DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
            String dateText;

            if (dateTimeInstance != null) {
                dateText = dateTimeInstance.format(purchasedDate);
            } else {
                dateText = purchasedDate.toLocaleString();
            }

            viewHolder.mPurchaseTime.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseTime), dateText));
            String purchaseStateText = null;

            // State 0 maps to purchased, 1 to canceled and 2 to refunded. Any other value leaves
            // the text null, which String.format renders as "null".
            if (mPurchase.getPurchaseState() == 0) {
                purchaseStateText = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_purchased);
            } else if (mPurchase.getPurchaseState() == 1) {
                purchaseStateText = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_canceled);
            } else if (mPurchase.getPurchaseState() == 2) {
                purchaseStateText = AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState_refunded);
            }

            viewHolder.mPurchaseState.setText(String.format(AppContext.mResources.getString(R.string.inapp_purchased_item_purchaseState), purchaseStateText));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return rowView;
    }

    /**
     * The plain adapter count equals the number of groups.
     */
    @Override
    public int getCount() {
        return mPurchaseList == null ? 0 : mPurchaseList.size();
    }

    /**
     * The group's list is replaced only when the outer list exists and the index is within range,
     * but notifyDataSetChanged runs in every case.
     */
    public void setPurchaseList(ArrayList<Purchase> purchaseList, int groupNumber) {

        if (mPurchaseList != null) {
            if ((groupNumber >= 0) && (groupNumber < mPurchaseList.size())) {
                mPurchaseList.set(groupNumber, purchaseList);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mPurchaseList == null ? 0 : mPurchaseList.size();
    }

    /**
     * Returns 0 for a null outer list, an out-of-range group or a null group list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (mPurchaseList != null) {
            if ((groupPosition >= 0) && (groupPosition < mPurchaseList.size())) {
                if (mPurchaseList.get(groupPosition) != null) {
                    return mPurchaseList.get(groupPosition).size();
                }
            }
        }
        return 0;
    }

    /**
     * Unlike getChild there is no bounds check here, so an out-of-range index throws from
     * ArrayList.get.
     */
    @Override
    public ArrayList<Purchase> getGroup(int groupPosition) {
        return mPurchaseList == null ? null : mPurchaseList.get(groupPosition);
    }

    /**
     * Returns null for any position outside the current lists.
     */
    @Override
    public Purchase getChild(int groupPosition, int childPosition) {
        if (mPurchaseList != null) {
            if ((groupPosition >= 0) && (groupPosition < mPurchaseList.size())) {
                if (mPurchaseList.get(groupPosition) != null) {

                    if ((childPosition >= 0) && (childPosition < mPurchaseList.get(groupPosition).size())) {
                        return mPurchaseList.get(groupPosition).get(childPosition);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Every group and child reports id 0, so these ids cannot tell items apart.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Every child reports selectable; whether a row reacts is governed by setEnabled in
     * getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    /**
     * The combined ids are also always 0, matching the per-item ids.
     */
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    public OpenIABManager getOpenIABManager() {
        return mOpenIABManager;
    }

    public void setOpenIABManager(OpenIABManager mOpenIABManager) {
        this.mOpenIABManager = mOpenIABManager;
    }

    // This function checks if the current selected subscription can be purchased or not.
    // when a signature based subscription has already been purchased then another signature based subscription is not able to be purchased
    private boolean checkSignatureSubscriptionAvailableForPurchase(int groupPosition, int childPosition) {
        // Starts as true, so an exception during the lookups leaves the item purchasable. For
        // example, a SKU containing "_signature_" gives false as soon as any purchased SKU also
        // contains "_signature_".
        boolean signatureSubscriptionCanBePurchased = true;

        try {
            Purchase mPurchase = mPurchaseList.get(groupPosition).get(childPosition);
            SkuDetails sku_details = mOpenIABManager.getInventory().getSkuDetails(mPurchase.getSku());

            if (sku_details.getSku().contains("_signature_")) {

                // The purchased group is scanned whatever group the row is in, so a purchased
                // signature row also finds itself and is shown disabled.
                for (Purchase purchasedSubscription : mPurchaseList.get(PURCHASED_ITEMS)) {
                    SkuDetails inAppPurchased_details = mOpenIABManager.getInventory().getSkuDetails(purchasedSubscription.getSku());
                    if (inAppPurchased_details.getSku().contains("_signature_")) {
                        signatureSubscriptionCanBePurchased = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signatureSubscriptionCanBePurchased;
    }

}
