/*
 * Manages subscription billing through OpenIAB. It builds the store helper, runs setup, queries
 * the inventory for two subscription SKUs, and turns the result into the subscribed state and the
 * purchase dialog's contents. Calls must follow a fixed chain: startSetup fires the setup
 * listener, which calls queryInventoryAsync, whose listener stores mInventory, trims the SKUs that
 * can be offered, and refreshes the dialog. A finished purchase starts another inventory query and
 * then sets the subscribed flag from the purchased SKU. isPaying combines the inventory check with
 * the enterprise license check; the state lives in fields that the anonymous listeners share.
 */
package com.evberel.inapp.openiab;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.evberel.enums.AppType;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.OpenIABPurchaseDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

public class OpenIABManager 
{
	/**
	 * The three listeners are built once in the constructor. They capture this manager and write
	 * its fields, so replacing one through a setter changes what later setup or queries call.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	private IabHelper.OnIabSetupFinishedListener mSetupFinishedListener;
	
	/**
	 * These are placeholder purchases, one per SKU, offered in the dialog. The inventory listener
	 * removes entries whose SKU gets no details back from the store, so the list can only shrink.
	 */
	private ArrayList<Purchase> mAvailablePurchases; 
	/**
	 * This fixed list of subscription SKUs is used for every inventory query and subscription
	 * check. Unlike mAvailablePurchases, it is never trimmed.
	 */
	private ArrayList<String> mAvailableSKUs;
	
	private OpenIabHelper mOpenIABHelper;
	private OpenIABPurchaseDialog mOpenIABPurchaseDialog;
	/**
	 * The value is null until setup finishes or setIABSetupDone is called, so isIABSetupDone can
	 * return null.
	 */
	private Boolean mIABSetupDone;
	/**
	 * The value stays null until the first successful inventory query. The query listener uses
	 * that null to tell the first query from later ones.
	 */
	private Inventory mInventory = null;

	/**
	 * This flag feeds isEnterpriseVersionWithLicense and enableInAppPurchases.
	 */
	private boolean mIsEnterpriseVersion;
	
	/**
	 * The list is rebuilt on each successful inventory query and holds only the purchases that
	 * pass hasValidSubscription.
	 */
	private ArrayList<Purchase> mPurchasedPurchases;
	
	//======================================================================================================
	// constructor
	//======================================================================================================
	
	public OpenIABManager(boolean isEnterpriseVersion)
	{
		this.mIsEnterpriseVersion = isEnterpriseVersion;
		
		// initialize available SKUs
		mAvailableSKUs = new ArrayList<String>(Arrays.asList("com.google.play.evberel.sku_signature_subscription", "com.google.play.evberel.sku_signature_subscription_year"));
		
		// initialize available purchases
		mAvailablePurchases = new ArrayList<Purchase>();
		// Each placeholder has only its SKU and the type "subs" set. That is enough for the dialog
		// to list it and for removeSKUFromAvailablePurchases to match it.
		for (String sku : mAvailableSKUs)
		{
			Purchase availablePurchase = new Purchase("");
			availablePurchase.setSku(sku);
			availablePurchase.setItemType("subs");
			mAvailablePurchases.add(availablePurchase);
		}
		
		// The helper and the dialog are created before the listeners. The query listener later
		// calls the dialog, and the setup listener only re-creates the helper if it is null.
		mOpenIABHelper = createOpenIabHelper();
		mOpenIABPurchaseDialog = new OpenIABPurchaseDialog(this);

		// Debug logging is switched off both in OpenIAB and in its Logger.
		OpenIabHelper.enableDebugLogging(false);
		Logger.setLoggable(false);
	
		mGotInventoryListener = createQueryInventoryFinishedListener();
		mPurchaseFinishedListener = createPurchaseFinishedListener();
		mSetupFinishedListener = createSetupFinishedListener();
	}
	
	//======================================================================================================
	// getter setter
	//======================================================================================================
	
	public OpenIabHelper getOpenIABHelper()
	{
		return this.mOpenIABHelper;
	}

	public void setOpenIABHelper(OpenIabHelper openIabHelper)
	{
		this.mOpenIABHelper = openIabHelper;
	}
	
	public Boolean isIABSetupDone() 
	{
		return mIABSetupDone;
	}

	public void setIABSetupDone(Boolean iABSetupDone) 
	{
		this.mIABSetupDone = iABSetupDone;
	}
	
	/**
	 * This flag is set by the inventory listener, but only to true. The purchase listener can set
	 * it to false when the purchased SKU matches none of the three checks.
	 */
	private boolean mIABSubscribed = false;
	public boolean isIABSubscribed()
	{
		return mIABSubscribed;
	}
	
	public void setIABSubscribed(boolean iABSubscribed)
	{
		this.mIABSubscribed = iABSubscribed;
	}
	
	public boolean isEnterpriseVersionWithLicense()
	{
		boolean isEnterprise = false;
		// A standalone app with no license never counts as enterprise, whatever the flag says. In
		// every other case the constructor flag decides.
		if (AppContext.isStandaloneApp() && (LicenseHandler.isLicensed() == false))
		{
			isEnterprise = false;
		}
		else
		{
			isEnterprise = mIsEnterpriseVersion;
		}
		
		return isEnterprise;
	}
	
	public boolean isEnterpriseVersion()
	{
		return this.mIsEnterpriseVersion;
	}

	public void setIsEnterpriseVersion(boolean isEnterpriseVersion)
	{
		this.mIsEnterpriseVersion = isEnterpriseVersion;
	}
	
	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener()
	{
		return mPurchaseFinishedListener;
	}

	public void setPurchaseFinishedListener(IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener)
	{
		this.mPurchaseFinishedListener = purchaseFinishedListener;
	}

	public IabHelper.QueryInventoryFinishedListener getGotInventoryListener()
	{
		return mGotInventoryListener;
	}

	public void setGotInventoryListener(IabHelper.QueryInventoryFinishedListener gotInventoryListener)
	{
		this.mGotInventoryListener = gotInventoryListener;
	}

	public IabHelper.OnIabSetupFinishedListener getSetupFinishedListener()
	{
		return mSetupFinishedListener;
	}

	public void setSetupFinishedListener(IabHelper.OnIabSetupFinishedListener setupFinishedListener)
	{
		this.mSetupFinishedListener = setupFinishedListener;
	}

	public Inventory getInventory()
	{
		return mInventory;
	}

	public void setInventory(Inventory inventory)
	{
		this.mInventory = inventory;
	}

	//======================================================================================================
	// methods
	//======================================================================================================
	
	public boolean hasValidSubscription(Purchase subPurchase)
	{
		boolean subscribed = true;
		
		if (subPurchase != null)
		{
			// With subPurchase already known to be non-null, the result rests only on
			// verifyDeveloperPayload. A null purchase, such as an SKU missing from the inventory,
			// yields false.
			subscribed = (subPurchase != null && verifyDeveloperPayload(subPurchase));
		}
		else
		{
			subscribed = false;
		}
		
		boolean valide = true;
		if (subscribed)
		{
		  // A verified purchase is still rejected when its purchase state is 1; any other state
		  // passes.
		  valide = (subPurchase.getPurchaseState() != 1);
		}
		
		return (subscribed && valide ) ? true : false;
	}
	
	public boolean hasValidSignatureSubscription()
	{
		boolean subscribed = false;

		// With no inventory yet, the method returns false without querying the store.
		if ( mInventory != null)
		{
			List<String> liste = mInventory.getAllOwnedSkus();
			for (String ownedSKU : liste)
			{
				SIGNificantLog.d("OpenIABManager, hasValidSignatureSubscription, getAllOwnedSkus: " + ownedSKU);
			}
			
			List<Purchase> pliste = mInventory.getAllPurchases();
			for (Purchase purchase : pliste)
			{
				SIGNificantLog.d("OpenIABManager, hasValidSignatureSubscription, getAllPurchases: " + purchase.getSku());
			}
			
			// SKUs are checked in list order, and the loop stops at the first valid subscription.
			// For example, if the monthly SKU has no purchase but the yearly one does, the second
			// pass returns true.
			Iterator<String> iterator = mAvailableSKUs.iterator();
			
			while( iterator.hasNext() )
			{
				String unsereSKUs = iterator.next();

				Purchase purchase = mInventory.getPurchase(unsereSKUs);
				subscribed = hasValidSubscription(purchase);
				if ( subscribed == true )
					break;
			}
		}
		
		return subscribed;
	}
	
	public boolean isAppStoreAvailable()
	{
		// The store counts as available only when the helper reports a connected store name that
		// is not blank after trimming.
		return (mOpenIABHelper != null) && (mOpenIABHelper.getConnectedAppstoreName() != null) && (mOpenIABHelper.getConnectedAppstoreName().trim().length() != 0);
	}
	
	public boolean isInventoryAvailable()
	{
		// This needs at least one offerable subscription left after trimming, and a non-empty SKU
		// map in the stored inventory.
		return (mOpenIABHelper != null) && (mAvailablePurchases != null) && (mInventory != null) && (!mAvailablePurchases.isEmpty()) && (mInventory.getSkuMap() != null) && (!mInventory.getSkuMap().isEmpty() ); 
	}
	
	public boolean isPaying()
	{
		// The inventory check runs first. The license check only runs when no valid subscription
		// is found.
		boolean returnValue = hasValidSignatureSubscription() || isEnterpriseVersionWithLicense();
		return returnValue;
	}
	
	public boolean enableInAppPurchases()
	{
		// This depends only on the constructor or setter flag, not on the license state checked in
		// isEnterpriseVersionWithLicense.
		return !mIsEnterpriseVersion; 
	}
		
	/** Verifies the developer payload of a purchase. */
	public static boolean verifyDeveloperPayload(Purchase p) 
	{
		// The payload is read but not compared, so any non-null purchase passes. Because p is
		// dereferenced here, callers must not pass null; hasValidSubscription checks for null
		// before calling.
		p.getDeveloperPayload();

		/*
		 * If using your own server to do your own security checks, for example,
		 * using a signature correlated to the purchase, then this validation
		 * should be done on that server side.
		 */
		/*
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a developer payload string must be:
		 * 
		 * 1. Unique to the user (or to the signature, if you wish to check that
		 * here).
		 * 
		 * 2. Verified either here OR on the server where you query the IAB
		 * Google Play interface again.
		 */
		return true;
	}

	/** Complains about IAB error */
	public void complain(String message) 
	{
		Log.e("Significant", "**** DocumentImage, IAB Error: " + message);
		
		// When Amazon classes are present, the error is shown as a short generic toast and the
		// message is not shown. Otherwise a dialog shows the message itself.
		if (AmazonAppstore.hasAmazonClasses())
		{
			SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
		else 
		{
			Bundle dialogData = new Bundle();
			dialogData.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_in_app_billing));
			dialogData.putString("MESSAGETEXT", message);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogData);
		}
	}

	public void startSetup()
	{
		// The helper and the setup listener are created again only if a setter cleared them.
		if (mOpenIABHelper == null)
		{
			mOpenIABHelper = createOpenIabHelper();
		}
		
		if (mSetupFinishedListener == null)
		{
			mSetupFinishedListener = createSetupFinishedListener();
		}
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mOpenIABHelper.startSetup(mSetupFinishedListener);
		
		// The log line only means that setup was started. The result arrives later in
		// mSetupFinishedListener.
		SIGNificantLog.d("OpenIABManager, startSetup finished.");
	}
	
	public IabHelper.QueryInventoryFinishedListener createQueryInventoryFinishedListener()
	{
		SIGNificantLog.d("OpenIABManager, createQueryInventoryFinishedListener.");
		
		return new IabHelper.QueryInventoryFinishedListener()
		{
			@SuppressLint("NewApi")
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, IAB Query inventory finished.");
				
				// initial queryInventory?
				boolean initialQueryInventory = (mInventory == null);
				
				// Is it a failure?
				if (result.isFailure())
				{
					// A failed first query is silent, because mInventory is still null. Every
					// failure until the first success is therefore silent, and only failures after
					// that reach complain.
					if (!initialQueryInventory)
					{
						complain("Failed to query inventory: " + result);
					}
					return;
				}
				else
				{
					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, IAB Query inventory was successful.");
					// Storing the inventory here makes later queries non-initial. It also lets
					// hasValidSignatureSubscription and isInventoryAvailable use the result.
					setInventory(inventory);
					
					
					// print out all purchases
					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, printing the inventory.");
					
					List<String> liste = inventory.getAllOwnedSkus();
					for (String ownedSKU : liste)
					{
						SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, getAllOwnedSkus: " + ownedSKU);
					}
					
					List<Purchase> pliste = inventory.getAllPurchases();
					for (Purchase purchase : pliste)
					{
						SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, getAllPurchases: " + purchase.getSku());
					}
					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, printing the inventory done.");
					
					// A null detail means the store did not return that SKU. It is then removed
					// from the offered purchases but still queried and checked as owned.
					SkuDetails detail_signature_subscription = inventory.getSkuDetails("com.google.play.evberel.sku_signature_subscription");
					if (detail_signature_subscription != null)
					{
						SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, details signature_subscription title: " 
								+ detail_signature_subscription.getTitle() 
								+ ", price: " + detail_signature_subscription.getPrice()
								+ ", description: " + detail_signature_subscription.getDescription() );
					}
					else
					{
						removeSKUFromAvailablePurchases("com.google.play.evberel.sku_signature_subscription");
					}
					

					SkuDetails detail_signature_subscription_year = inventory.getSkuDetails("com.google.play.evberel.sku_signature_subscription_year");
					if (detail_signature_subscription_year != null)
					{
						SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, details signature_subscription_year title: " 
								+ detail_signature_subscription_year.getTitle() 
								+ ", price: " + detail_signature_subscription_year.getPrice()
								+ ", description: " + detail_signature_subscription_year.getDescription() );
					}
					else
					{
						removeSKUFromAvailablePurchases("com.google.play.evberel.sku_signature_subscription_year");
					}

					//
					// Is the user subscribed to an IAB item?
					//
					mPurchasedPurchases = new ArrayList<Purchase>();
					// Every SKU in the list is checked, not only the first match. A user holding
					// both subscriptions gets both in mPurchasedPurchases.
					Iterator<String> iterator = mAvailableSKUs.iterator();
					while( iterator.hasNext() )
					{
						String unsereSKUs = iterator.next();
						Purchase purchase = inventory.getPurchase(unsereSKUs);
						boolean subscribed = hasValidSubscription(purchase);
						if (subscribed)
						{
							// The flag is only raised here. If no SKU is valid, a true value from
							// an earlier query or purchase is kept.
							setIABSubscribed(subscribed);
							mPurchasedPurchases.add(purchase);
						}
					}
					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, IAB User " + (isIABSubscribed() ? "HAS" : "DOES NOT HAVE") + " subscription.");
				
					// The dialog receives the trimmed offer list and the current purchases before
					// update redraws it.
					mOpenIABPurchaseDialog.setAvailableSubscriptions(mAvailablePurchases);
					mOpenIABPurchaseDialog.setPurchasedPurchases(mPurchasedPurchases);
					mOpenIABPurchaseDialog.update();
				
					// The preference decides whether the store promotion may appear. When it is
					// not set, the resource default applies.
					boolean showWerbedialog = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_app_in_store_add), AppContext.mResources.getBoolean(R.bool.pref_default_show_app_in_store_add));
					
					// The promotion is shown only on the first successful query, in the client
					// app, with a connected store, to non-paying users. isPaying reads the
					// inventory stored just above.
					if (AppContext.isClientApp() && initialQueryInventory && isAppStoreAvailable() && !isPaying() && showWerbedialog)
					{
						SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, show promotion dialog");
						
						String standalonePackageName = AppContext.getProductPackageName(AppType.SIGNificant4AndroidStandalone);
						Bundle bundle = new Bundle();
						bundle.putString("storePackageName", standalonePackageName);
						// 98: dialog promoting the standalone app in the store
						AppContext.mCurrentActivity.showDialog(98, bundle);
					}

					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, IAB Initial inventory query finished; enabling main UI.");
					SIGNificantLog.d("OpenIABManager, QueryInventoryFinishedListener, invalidating OptionsMenu!");
					// The options menu is rebuilt so that menu items depending on the subscription
					// state reflect the new inventory.
					AppContext.mCurrentActivity.invalidateOptionsMenu();
				}
			}
		};
	}
	
	public IabHelper.OnIabPurchaseFinishedListener createPurchaseFinishedListener()
	{
		SIGNificantLog.d("OpenIABManager, createPurchaseFinishedListener.");
		
		return new IabHelper.OnIabPurchaseFinishedListener()
		{
		      public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		      {
		          Log.i("Significant", "OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, Purchase finished: " + result + ", purchase: " + purchase);
		          		          
				  // The inventory is requeried before the result is checked, so it refreshes even
				  // after a failed or cancelled purchase. If starting the query throws, the rest
				  // of the handling is skipped.
				  try 
				  {
					  // Query purchased items from inventory
					  queryInventoryAsync();
				  }
				  catch (Exception e) 
				  {
					  Log.w("Significant", "OpenIABManager, OnIabPurchaseFinishedListener, queryInventoryAsync failed: " + result.getMessage() );
					  
					  // Maybe the communication between the device and the AppStore failed.. 
					  return;
				  }

		          // On failure or a failed payload check, the subscribed flag and the combination
		          // type are left unchanged.
		          if (result.isFailure()) 
		          {
		             return;
		          }
		          
		          if (!OpenIABManager.verifyDeveloperPayload(purchase))
		          {
		             return;
		          }

		          Log.i("Significant", "OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, Purchase successful.");

		          
		          AdWordsConversionReporter.reportWithConversionId(AppContext.mContext,
		        		  "YOUR_CONVERSION_ID",
		        		  "YOUR_CONVERSION_LABEL",
		        		  "30.00",
		        		  true);
		          
		          // The monthly and yearly SKUs must match exactly, while test SKUs only need to
		          // contain the test prefix. A purchase matching none of these leaves all three
		          // flags false.
		          boolean subscribedMonth = false;
		          boolean subscribedYear = false;
		          boolean subscribedTest = false;
		          
		          // check which item was purchased
		          if (purchase.getSku().equals("com.google.play.evberel.sku_signature_subscription"))
		          {
		                
						Log.i("Significant", "OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, subscription purchased.");
		                
			            subscribedMonth = true;
			            mOpenIABPurchaseDialog.update();
		              }
		            
		           else if (purchase.getSku().equals("com.google.play.evberel.sku_signature_subscription_year"))
		           {
			            Log.i("Significant", "OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, year subscription purchased.");
			            
			            subscribedYear = true;
			            mOpenIABPurchaseDialog.update();
		           }
		           else if (purchase.getSku().contains("com.google.play.evberel.sku_signature_subscription_test"))
		           {
			            SIGNificantLog.d("\n\nOpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, test subscription purchased successfully!!\n\n");
			            
			            subscribedTest = true;
			            
			            mOpenIABPurchaseDialog.update();
		           }
		          
		           // This overwrites the flag with the result for this purchase alone. An
		           // unmatched SKU therefore sets it to false, even if an earlier query set it to
		           // true.
		           setIABSubscribed(subscribedMonth || subscribedYear || subscribedTest);
		           // The license combination is recomputed after the flag changes, so that it sees
		           // the new value.
		           LicenseCombinationHandler.sharedInstance().updateCombinationType();
		      }
		};
	}
	
	/**
	 * setting up IAB, first query all available products
	 */
	public IabHelper.OnIabSetupFinishedListener createSetupFinishedListener()
	{
		SIGNificantLog.d("OpenIABManager, createSetupFinishedListener.");
		
		return new IabHelper.OnIabSetupFinishedListener()
		{
			@SuppressLint("NewApi")
			public void onIabSetupFinished(IabResult result)
			{
				
				SIGNificantLog.d("OpenIABManager, OnIabSetupFinishedListener, IAB Setup finished.");
				
				if (!result.isSuccess())
				{
					// Oh no, there was a problem.
					setIABSetupDone(false);
					Log.w("Significant", "OpenIABManager, OnIabSetupFinishedListener, IAB Setup failed: "
							+ result.getMessage());
				}
				else
				{
					SIGNificantLog.d("OpenIABManager, OnIabSetupFinishedListener, IAB Setup successful. Querying inventory.");
					// Setup is marked done before the query starts, so it stays true even if
					// queryInventoryAsync throws.
					setIABSetupDone(true);
					
					// The helper and the inventory listener are re-created if a setter cleared
					// them, because queryInventoryAsync uses both.
					if(mOpenIABHelper == null) 
						mOpenIABHelper = createOpenIabHelper();

					if (mGotInventoryListener == null)
					{
						mGotInventoryListener = createQueryInventoryFinishedListener();
					}
					
					try 
					{
						// The result of the query arrives in mGotInventoryListener. An exception
						// thrown while starting it is logged with the setup result's message.
						queryInventoryAsync();
					}
					catch (Exception e) 
					{
						Log.w("Significant", "OpenIABManager, OnIabSetupFinishedListener, queryInventoryAsync failed: " + result.getMessage() );
						
						// Maybe the communication between the device and the AppStore failed.. 
						return;
					}
				}
			}
		};
	}

	public OpenIabHelper createOpenIabHelper()
	{
		// The store keys come from IABConfig.STORE_KEYS_MAP. The helper binds to whichever
		// activity is current at call time.
		OpenIabHelper.Options openiabOptions = new OpenIabHelper.Options.Builder().setVerifyMode(0).addStoreKeys(IABConfig.STORE_KEYS_MAP).build();
		SIGNificantLog.d("OpenIABManager, Creating IAB helper.");
		return new OpenIabHelper(AppContext.mCurrentActivity, openiabOptions);
	}

	public static String getCroppedSKUTitle(String title)
	{
		String croppedTitle = null;
		if (title != null)
		{
			// The cut point defaults to the title's length, or to the last "(" when one is
			// present.
			int lastIndexOfCharacter = title.length();
			if (title.contains("("))
			{
				lastIndexOfCharacter = title.lastIndexOf("(");
			}
			// One character before the cut point is also dropped. For example, "Pro (App)" has its
			// last "(" at index 4, and substring(0, 3) gives "Pro" without the trailing space.
			croppedTitle = title.substring(0, lastIndexOfCharacter-1);
		}
		return croppedTitle;
	}

	public OpenIABPurchaseDialog getOpenIABPurchaseDialog() 
	{
		return mOpenIABPurchaseDialog;
	}

	public void setOpenIABPurchaseDialog(OpenIABPurchaseDialog inAppPurchaseDialog) 
	{
		this.mOpenIABPurchaseDialog = inAppPurchaseDialog;
	}
	
	public void queryInventoryAsync()
	{
		// The true flag asks for SKU details as well, which the listener needs to trim the offers.
		// Null stands for no extra in-app item SKUs, and mAvailableSKUs is queried as
		// subscriptions. The helper must exist and setup must be done first.
		mOpenIABHelper.queryInventoryAsync(true, null, mAvailableSKUs, mGotInventoryListener);
	}
	
	public void removeSKUFromAvailablePurchases(String sku)
	{
		int removeindex = -1;
		// Only the first matching placeholder is removed. An SKU that was already removed leaves
		// the index at -1, so repeated trimming on later queries does nothing.
		for (int i=0; i<mAvailablePurchases.size(); i++)
		{
			if (mAvailablePurchases.get(i).getSku().equals(sku) == true)
			{
				removeindex = i;
				break;
			}
		}
		if (removeindex >= 0)
		{
			mAvailablePurchases.remove(removeindex);
		}
	}
}
