/*
 * Shows an in-app purchase dialog whose expandable list has two groups, both backed by one
 * OpenIABAdapter. The constructor inflates the layout and attaches an adapter with two empty
 * groups. setAvailableSubscriptions then fills group 0 and setPurchasedPurchases fills group 1,
 * either by updating the existing adapter or by building a new one. update, onExpandAllGroups and
 * onCollapseAllGroups act on that adapter only after it exists.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.OpenIABAdapter;

import java.util.ArrayList;

import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIABPurchaseDialog extends AlertDialog
{
	
	/**
	 * Holds exactly two groups: index 0 for the list given to setAvailableSubscriptions and index
	 * 1 for the list given to setPurchasedPurchases.
	 */
	private OpenIABAdapter mPurchaseAdapter;
	private ExpandableListView mPurchaseListView;
	private OpenIABManager mOpenIABManager;
	
	@SuppressLint("InflateParams")
	public OpenIABPurchaseDialog(OpenIABManager openIABManager)
	{
		// The dialog's parent context is whichever activity AppContext holds at construction time.
		super(AppContext.mCurrentActivity);
		setOpenIABManager(openIABManager);
		LayoutInflater dialogInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View dialogView = dialogInflater.inflate(R.layout.inapp_purchase_dialog, null);
		
		// If inflation yields null, only a log line is written and the list view and adapter stay
		// null; update, onExpandAllGroups and onCollapseAllGroups check for that before use.
		if(dialogView == null)
			SIGNificantLog.d("OpenIABPurchaseDialog, dialogView ist null!");
		else
		{
	        setView(dialogView);
			mPurchaseListView = (ExpandableListView) dialogView.findViewById(R.id.inapp_dialog_expandable_listview);
			mPurchaseListView.setGroupIndicator(ContextCompat.getDrawable(AppContext.mContext, R.drawable.file_group_indicator));
			ArrayList<ArrayList<Purchase>> emptyPurchaseList = new ArrayList<ArrayList<Purchase>>();
			// The loop runs for i = 0 and i = 1, so both group indexes exist before any setter
			// runs.
			for(byte i = 0; i <= 1 ; i++)
				emptyPurchaseList.add(new ArrayList<Purchase>());
	        
			mPurchaseAdapter = new OpenIABAdapter(emptyPurchaseList, mOpenIABManager);
			mPurchaseListView.setAdapter((ExpandableListAdapter) mPurchaseAdapter);
	        
	        // The positive button only dismisses the dialog; no purchase action is attached here.
	        setButton(DialogInterface.BUTTON_POSITIVE,
					AppContext.mResources.getString(R.string.okText),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
	        
	        setTitle(AppContext.mResources.getString(R.string.opt_inapp_purchase));
		}
	}
	
	@Override
	public void show()
	{
		super.show();
	    
		// Runs after super.show() so that the dialog's views have been created when DialogHandler
		// adjusts them.
		DialogHandler.updatePreLollipopDialogView(this);
	}
	
	/**
	 * Redraws the list after the adapter's lists change; does nothing before an adapter exists.
	 */
	public void update()
	{
		if(mPurchaseAdapter!=null)
			mPurchaseAdapter.notifyDataSetChanged();
	}
	
	public void setAvailableInAppItems(ArrayList<Purchase> availableInAppItems)
	{
		
	}
	
	/**
	 * With an adapter and list view present, replaces group 0 in place; otherwise builds a new
	 * two-group adapter with the given list at index 0 and an empty list at index 1, then attaches
	 * it.
	 */
	public void setAvailableSubscriptions(ArrayList<Purchase> availableSubscriptions)
	{
		if(mPurchaseListView!=null && mPurchaseAdapter!=null)
		{
			mPurchaseAdapter.setPurchaseList(availableSubscriptions, 0);
		}
		else
		{
			ArrayList<ArrayList<Purchase>> purchaseList = new ArrayList<ArrayList<Purchase>>();
			for(byte i = 0; i <= 1 ; i++)
			{
				if(i==0)
					purchaseList.add(availableSubscriptions);
				else
					purchaseList.add(new ArrayList<Purchase>());
			}
			
			mPurchaseAdapter = new OpenIABAdapter(purchaseList, mOpenIABManager);
			mPurchaseListView.setAdapter((ExpandableListAdapter) mPurchaseAdapter);
		}
	}
	
	/**
	 * Mirrors setAvailableSubscriptions for group 1: the given list goes to index 1, and a rebuilt
	 * adapter gets an empty list at index 0.
	 */
	public void setPurchasedPurchases(ArrayList<Purchase> purchasedPurchases)
	{
		if(mPurchaseListView!=null && mPurchaseAdapter!=null)
		{
			mPurchaseAdapter.setPurchaseList(purchasedPurchases, 1);
		}
		else
		{
			ArrayList<ArrayList<Purchase>> purchaseList = new ArrayList<ArrayList<Purchase>>();
			for(byte i = 0; i <= 1 ; i++)
			{
				if(i==1)
					purchaseList.add(purchasedPurchases);
				else
					purchaseList.add(new ArrayList<Purchase>());
			}
			
			mPurchaseAdapter = new OpenIABAdapter(purchaseList, mOpenIABManager);
			mPurchaseListView.setAdapter((ExpandableListAdapter) mPurchaseAdapter);
		}
	}

	public OpenIABManager getOpenIABManager()
	{
		return mOpenIABManager;
	}

	public void setOpenIABManager(OpenIABManager openIABManager)
	{
		this.mOpenIABManager = openIABManager;
	}

	public void onExpandAllGroups()
	{
	    if(mPurchaseListView!=null && mPurchaseAdapter!=null)
	    {
	        // Walks every index below the adapter's group count, so with the usual two groups it
	        // expands 0 and 1.
	        for(byte i=0; i<mPurchaseAdapter.getGroupCount(); i++)
                mPurchaseListView.expandGroup(i);
	    }
	}

	public void onCollapseAllGroups()
	{
	    if(mPurchaseListView!=null && mPurchaseAdapter!=null)
	    {
	        for(byte i=0; i<mPurchaseAdapter.getGroupCount(); i++)
                mPurchaseListView.collapseGroup(i);
	    }
	}

	
}
