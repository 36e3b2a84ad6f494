package com.evberel.handler;

import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.IABManager;
import com.evberel.signature_sdk.R;

import java.util.HashMap;

/**
 * Class to handle different license possibilities and generate the correct terms and label information for them
 */
public class LicenseCombinationHandler {
  /**
   * Stays UNKNOWN until updateIsServerLicensed is called.
   */
  public enum ServerLicensedState {
    LICENSED,
    NOT_LICENSED,
    UNKNOWN
  }

  /**
   * updateCombinationType never assigns the ENTERPRISE values.
   */
  public enum LicenseCombinationType {
    CLIENT_ENTERPRISE_SERVER_LICENSED,
    CLIENT_ENTERPRISE_SERVER_NOT_LICENSED,
    CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN,
    CLIENT_INAPP_PAID_SERVER_LICENSED,
    CLIENT_INAPP_PAID_SERVER_NOT_LICENSED,
    CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN,
    CLIENT_INAPP_NOT_PAID_SERVER_LICENSED,
    CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED,
    CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN,
    STANDALONE_ENTERPRISE_LICENSED,
    STANDALONE_ENTERPRISE_NOT_LICENSED,
    STANDALONE_INAPP_PAID,
    STANDALONE_INAPP_NOT_PAID,
  }

  private ServerLicensedState mServerLicensedState = ServerLicensedState.UNKNOWN;
  /**
   * Null until the first update; every getter recomputes the type before reading it.
   */
  private LicenseCombinationType mLicenseCombinationType = null;

  /* singleton part */
  private static LicenseCombinationHandler sLicenseCombinationHandler = null;

  private LicenseCombinationHandler() {
  }

  public static LicenseCombinationHandler sharedInstance() {
    if (sLicenseCombinationHandler == null) {
      sLicenseCombinationHandler = new LicenseCombinationHandler();
    }

    return sLicenseCombinationHandler;
  }
  /* singleton part */


  public static void onDestroy() {
    sLicenseCombinationHandler = null;
  }

    /** updates the ServerLicensedState with information if license info shows that used server is licensed or not */
  public void updateIsServerLicensed(boolean isServerLicensed) {
    if(isServerLicensed){
      mServerLicensedState = ServerLicensedState.LICENSED;
    } else {
      mServerLicensedState = ServerLicensedState.NOT_LICENSED;
    }
    updateCombinationType();
  }

  /**
   * Calculates the correct combination type based on the app type, the signature subscription state
   * and the server license information
   */
  public void updateCombinationType() {
    // Any non-client app is treated as standalone, and the server state is ignored for it.
    if (AppContext.isClientApp()) {
      if (IABManager.sharedInstance().hasValidSignatureSubscription()) {
        switch (mServerLicensedState) {
          case LICENSED:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_LICENSED;
            break;
          case NOT_LICENSED:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_NOT_LICENSED;
            break;
          case UNKNOWN:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN;
            break;
        }
      } else {
        switch (mServerLicensedState) {
          case LICENSED:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED;
            break;
          case NOT_LICENSED:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED;
            break;
          case UNKNOWN:
            mLicenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN;
            break;
        }
      }
    } else {
      if (IABManager.sharedInstance().hasValidSignatureSubscription()) {
        mLicenseCombinationType = LicenseCombinationType.STANDALONE_INAPP_PAID;
      } else {
        mLicenseCombinationType = LicenseCombinationType.STANDALONE_INAPP_NOT_PAID;
      }
    }

    SIGNificantLog.i("Significant", "Current license state: " + mLicenseCombinationType);
  }

  /**
   * returns if current license combination type indicates that App is currently in demo mode
   * @return if App is in demo mode
   */
  public boolean useDemoCertificate() {
    // The demo certificate follows the same rule as the demonstration-only text.
    return showDemonstrationOnlyText();
  }

  /**
   * returns if text indicating that only demonstration mode can be used shall be shown
   * @return if text showing that only demonstration mode can be used must be shown
   */
  public boolean showDemonstrationOnlyText() {
    // Licensed-server clients and all standalone types follow the DemoLicense preference, or its
    // resource default. Clients with an unlicensed or unknown server are always in demo mode.
    switch (getLicenseType()) {
      case CLIENT_ENTERPRISE_SERVER_LICENSED:
      case CLIENT_INAPP_PAID_SERVER_LICENSED:
      case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
      case STANDALONE_ENTERPRISE_LICENSED:
      case STANDALONE_INAPP_PAID:
      case STANDALONE_INAPP_NOT_PAID:
        // depends on the demo license preference
        return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_DemoLicense), AppContext.mResources.getBoolean(R.bool.pref_default_DemoLicense));
      default:
        // DEMO Mode
        return true;
    }
  }

  /**
   * returns if "Powered by" text shall be shown
   * @return if "Powered by" text should be shown
   */
  public boolean showPoweredByText() {
    // Hidden for paid or enterprise types, shown for every unpaid type.
    switch (getLicenseType()) {
      case CLIENT_ENTERPRISE_SERVER_LICENSED:
      case CLIENT_ENTERPRISE_SERVER_NOT_LICENSED:
      case CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN:
      case CLIENT_INAPP_PAID_SERVER_LICENSED:
      case CLIENT_INAPP_PAID_SERVER_NOT_LICENSED:
      case CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN:
      case STANDALONE_ENTERPRISE_LICENSED:
      case STANDALONE_ENTERPRISE_NOT_LICENSED:
      case STANDALONE_INAPP_PAID:
        // hide Powered by text
        return false;
      case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
      case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
      case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
      case STANDALONE_INAPP_NOT_PAID:
      default:
        // show Powered by text
        return true;
    }
  }

  /**
   * returns if the time to live is reduced
   * @return whether the time to live must be reduced
   */
  public boolean reduceTimeToLive() {
    // Only unpaid client apps get a reduced time to live.
    switch (getLicenseType()) {
      case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
      case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
      case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
        // reduce time to live
        return true;
      default:
        // no need for time to live reduction
        return false;
    }
  }

  /**
   * returns if edit mode for email subject and body is allowed
   * @return whether edit mode for email subject and body is allowed
   */
  public boolean allowEmailSubjectAndBodyChanges() {
    updateCombinationType();
    // only allowed when the "Powered by" text is not shown
    return !showPoweredByText();
  }

  /**
   * restores the license state from the saved instance state bundle
   * @param savedInstanceState bundle to read the information from
   */
  public void onSavedInstanceState(Bundle savedInstanceState) {
    // Despite its name, this restores state. A missing key yields null, and a null server state
    // makes the switch in updateCombinationType throw NullPointerException for client apps. The
    // restored type is overwritten by the next getter.
    mLicenseCombinationType = (LicenseCombinationType) savedInstanceState.get("license_combination_type");
    mServerLicensedState = (ServerLicensedState) savedInstanceState.get("server_licensed_state");
  }

  /**
   * restores the license state from the last document view data map
   * @param lastDocumentViewData map containing the stored license state
   */
  public void onLastDocumentViewData(HashMap<String, Object> lastDocumentViewData) {
    // Same keys and null behaviour as onSavedInstanceState.
    mLicenseCombinationType = (LicenseCombinationType) lastDocumentViewData.get("license_combination_type");
    mServerLicensedState = (ServerLicensedState) lastDocumentViewData.get("server_licensed_state");
  }

  public ServerLicensedState getServerLicensedState() {
    return mServerLicensedState;
  }

  public LicenseCombinationType getLicenseType() {
    updateCombinationType();
    return mLicenseCombinationType;
  }

  public String getLicenseTypeString() {
    updateCombinationType();
    // Non-null here, because updateCombinationType assigns a type on every path that returns
    // normally.
    return mLicenseCombinationType.toString();
  }
}
