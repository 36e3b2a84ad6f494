/*
 * Shows the in-app purchase items grouped in an expandable list, with every group opened on start.
 * The user can buy an item, manage the valid subscription of an item, or manage subscriptions in
 * general. Items come from the map given to newInstance, or from IABManager when the framework
 * recreates the fragment through the public no-argument constructor. Each action first dismisses
 * the dialog and then hands over to IABManager.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.SkuDetails;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.IABManager;
import com.evberel.inapp.PurchaseBundle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.IABAdapter;

import java.util.HashMap;
import java.util.Map;

public class IABPurchaseDialog extends DialogFragment {
  private ExpandableListView mPurchaseListView;
  private IABAdapter mPurchaseAdapter;
  private Button mManageSubscriptions;

  /**
   * Offered items by key; the subscription scan below checks this map for null.
   */
  private HashMap<String, PurchaseBundle> mPurchases;

  public static IABPurchaseDialog newInstance(HashMap<String, PurchaseBundle> purchases) {
    return new IABPurchaseDialog(purchases);
  }

  /**
   * Used by the framework on recreation, so the list then reflects IABManager's current items
   * rather than the ones first passed in.
   */
  public IABPurchaseDialog() {
    this(IABManager.sharedInstance().getIabItems());
  }

  private IABPurchaseDialog(HashMap<String, PurchaseBundle> purchases) {
    super();

    mPurchases = purchases;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.SIGNificantIABDialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View dialogView = inflater.inflate(R.layout.inapp_purchase_dialog, container);
    if (dialogView == null) {
      SIGNificantLog.d("IABPurchaseDialog", "dialogView ist null!");
      return null;
    }

    mPurchaseListView = (ExpandableListView) dialogView.findViewById(R.id.inapp_dialog_expandable_listview);

    mPurchaseAdapter = new IABAdapter(mPurchases, new InvokePurchaseAction() {
      @Override
      public void invokePurchase(SkuDetails details) {
        // Called through the adapter when the user picks an item to buy; the dialog closes before
        // the billing flow starts.
        SIGNificantLog.d("IABPurchaseDialog", "Purchase intent called for item: " + details.getSku());
        dismiss();
        IABManager.sharedInstance().launchBillingFlow(details);
      }
    });

    if (mPurchaseListView != null) {
      mPurchaseListView.setAdapter((ExpandableListAdapter) mPurchaseAdapter);
      if (mPurchaseAdapter != null) {
        // Tapping an item acts only when IABManager reports a valid subscription for its middle
        // element; the click is consumed either way, so other taps do nothing.
        mPurchaseListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
          PurchaseBundle item = mPurchaseAdapter.getChild(groupPosition, childPosition);
          if (item != null) {
            if (IABManager.sharedInstance().hasValidSubscription(item.getMiddle())) {
              dismiss();
              IABManager.sharedInstance().manageSubscription(item.getMiddle());
            }
          }
          return true;
        });
      }
    }

    mManageSubscriptions = (Button) dialogView.findViewById(R.id.inapp_dialog_manage_subscriptions);
    if (mManageSubscriptions != null) {
      boolean hasSubscription = false;

      // Enables the manage button if at least one value in the map is a subscription; a null map
      // or no subscription leaves it disabled, so its click listener never fires.
      if (mPurchases != null) {
        for (Map.Entry<String, PurchaseBundle> purchase : mPurchases.entrySet()) {
          if (purchase != null && purchase.getValue() != null && purchase.getValue().isSubscription()) {
            hasSubscription = true;
            break;
          }
        }
      }

      mManageSubscriptions.setClickable(hasSubscription);
      mManageSubscriptions.setEnabled(hasSubscription);

      mManageSubscriptions.setOnClickListener(v -> {
        dismiss();
        IABManager.sharedInstance().manageSubscriptions();
      });
    }

    return dialogView;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mPurchaseListView == null || mPurchaseAdapter == null)
      return;
    // Runs after the view is built and opens every group so that all items show at once.
    for (byte i = 0; i < mPurchaseAdapter.getGroupCount(); ++i)
      mPurchaseListView.expandGroup(i);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The OK button is added only when the base dialog is an AlertDialog; the title and cancelling
    // on back or outside touch apply to any dialog.
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(AppContext.mResources.getString(R.string.opt_inapp_purchase));
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    if (dialog instanceof AlertDialog) {
      AlertDialog ad = (AlertDialog) dialog;
      ad.setButton(android.app.AlertDialog.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.okText),
              (oAd, oI) -> oAd.dismiss());
    }
    return dialog;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // only show if no fragment with this tag is present after pending transactions ran
    manager.executePendingTransactions();

    // Skipped when a fragment with this tag already exists, so repeated calls do not stack
    // dialogs.
    if (manager.findFragmentByTag(tag) == null) {
      super.show(manager, tag);
    }
  }

  /**
   * Callback passed to IABAdapter; it receives the SkuDetails of the item to buy.
   */
  public interface InvokePurchaseAction {
    void invokePurchase(SkuDetails details);
  }
}
