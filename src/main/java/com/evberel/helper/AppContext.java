/*
 * Holds app-wide static references to the current activity, application context, preferences and
 * resources, plus the app type that decides product name, version string and app-name resource.
 * init(Activity) must run before any accessor that reads mContext or mResources, and it sets both
 * the original and the active app type. setAppType can change the active type only when the
 * original type is one of the two combined types. The product name and package maps are filled
 * once in the static block.
 */
package com.evberel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.evberel.enums.AppType;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

import java.util.Date;
import java.util.HashMap;

public final class AppContext {

  public static Activity mCurrentActivity = null;
  public static Activity mCurrentDialogActivity = null;
  /**
   * Set only when init receives a DocumentImage and not cleared by later init calls, so it keeps
   * the last DocumentImage seen.
   */
  public static DocumentImage mCurrentDocumentImage = null;
  public static SharedPreferences mPreferences = null;
  public static Resources mResources = null;
  public static Context mContext = null;

  /**
   * sOriginalAppType stays as set in init; sAppType is the active type setAppType may change.
   * Before init both are unknown, so getAppVersion gives "unknown" and getProductName gives null.
   */
  private static AppType sOriginalAppType = AppType.unknown;
  private static AppType sAppType = AppType.unknown;

  private static final String sClientVersionName = "2.12.1";
  private static final String sStandaloneVersionName = "1.7.0";
  private static final String sSignOnPhoneVersionName = "1.10.1";
  private static final String sESAWVersionName = "1.6.0";
  private static final String sEnrollmentVersionName = "1.4.0";

  private static final boolean sIsSDKBuild = false;

  public static Date mBuildDate;
  public static String mBuildDateString;
  public static final String sGitHash = "45bde7f9";

  /**
   * Only the five types added in the static block have entries; unknown and the combined types
   * give null from get.
   */
  public static final HashMap<AppType, String> sProductName = new HashMap<>();
  public static final HashMap<AppType, String> sProductPackageName = new HashMap<>();

  static {
    AppType thisApp = AppType.SIGNificant4Android;
    sProductName.put(thisApp, "SIGNificant 4 Android");
    AppType standalone = AppType.SIGNificant4AndroidStandalone;
    sProductName.put(standalone, "SIGNificant 4 Android Standalone");
    AppType enroll = AppType.Enrollment;
    sProductName.put(enroll, "SIGNificant 4 Android Enrollment");
    AppType signOnPhone = AppType.SIGNificantSignOnPhone4Android;
    sProductName.put(signOnPhone, "SIGNificant 4 Android SignOnPhone");
    AppType signAnywherePhone = AppType.SIGNificantSignAnywhere4Android;
    sProductName.put(signAnywherePhone, "SIGNificant 4 Android SignAnywhere");
    sProductPackageName.put(thisApp, "com.evberel.signature");
    sProductPackageName.put(standalone, "com.evberel.signature.standalone");
    sProductPackageName.put(enroll, "com.evberel.enrollment.refimpl");
    sProductPackageName.put(signOnPhone, "com.evberel.signonphone");
    sProductPackageName.put(signAnywherePhone, "com.evberel.significantesaw");
  }

  public static void init(Activity activity) {
    AppContext.mCurrentActivity = activity;

    if (activity instanceof DocumentImage) {
      AppContext.mCurrentDocumentImage = (DocumentImage) activity;
    }

    // Stores the application context rather than the activity, so the path and preference helpers
    // keep working after this activity ends.
    AppContext.mContext = activity.getApplicationContext();
    AppContext.mPreferences = PreferenceManager
        .getDefaultSharedPreferences(mContext);
    AppContext.mResources = mContext.getResources();

    // The chained assignment gives sAppType and sOriginalAppType the same value.
    AppContext.sOriginalAppType = AppContext.sAppType = AppType.SIGNificantSignOnPhone4Android;

    if (AppContext.isClientApp() || AppContext.isClientAndEnrollmentApp() || AppContext.isClientAndSignOnPhoneApp()) {
      MigrationUtils.migrateSign043NotAllowedAsDefaultServer();
    }
  }

  public static boolean isStandaloneApp() {
    return sAppType == AppType.SIGNificant4AndroidStandalone;
  }

  public static boolean isClientApp() {
    return sAppType == AppType.SIGNificant4Android;
  }

  public static boolean isSignOnPhoneApp() {
    return sAppType == AppType.SIGNificantSignOnPhone4Android;
  }

  public static boolean isESAWApp() {
    return sAppType == AppType.SIGNificantSignAnywhere4Android;
  }

  public static boolean isEnrollmentApp() {
    return sAppType == AppType.Enrollment;
  }

  /**
   * Reads the original type, so this stays true after setAppType switches the active type.
   */
  public static boolean isClientAndEnrollmentApp() {
    return sOriginalAppType == AppType.SIGNificant4AndroidAndEnrollment;
  }

  public static boolean isClientAndSignOnPhoneApp() {
    return sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone;
  }

  public static String getProductName() {
    return sProductName.get(sAppType);
  }

  public static String getProductPackageName(AppType appType) {
    return sProductPackageName.get(appType);
  }

  public static AppType getAppType() {
    return sAppType;
  }

  /**
   * Example: with original SIGNificant4AndroidAndEnrollment, Enrollment is accepted and returns
   * true, while SIGNificantSignOnPhone4Android returns false and leaves sAppType unchanged. For
   * any non-combined original type every request returns false.
   */
  public static boolean setAppType(AppType appType) {
    if (sOriginalAppType == AppType.SIGNificant4AndroidAndEnrollment) {
      if (appType == AppType.SIGNificant4Android || appType == AppType.Enrollment) {
        sAppType = appType;
        return true;
      }
    }
    else if (sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone) {
      if (appType == AppType.SIGNificant4Android || appType == AppType.SIGNificantSignOnPhone4Android) {
        sAppType = appType;
        return true;
      }
    }

    return false;
  }

  public static boolean isSDKBuild() {
    return sIsSDKBuild;
  }

  /**
   * The getAppVersion result with sGitHash in parentheses, e.g. the SignOnPhone type gives "1.10.1
   * (" + sGitHash + ")".
   */
  public static String getAppVersionWithGitHash() {
    return getAppVersion() + " (" + sGitHash + ")";
  }

  public static String getAppVersion() {
    switch (sAppType) {
      case SIGNificant4Android:
        return sClientVersionName;
      case SIGNificant4AndroidStandalone:
        return sStandaloneVersionName;
      case SIGNificantSignOnPhone4Android:
        return sSignOnPhoneVersionName;
      case SIGNificantSignAnywhere4Android:
        return sESAWVersionName;
      case Enrollment:
        return sEnrollmentVersionName;
      // Covers unknown and both combined types.
      default:
        return "unknown";
    }
  }

  /**
   * Needs mResources from init; types without a case fall through to "unknown".
   */
  public static String getAppName() {
    switch (sAppType) {
      case SIGNificant4Android:
        return mResources.getString(R.string.significant_app_name);
      case SIGNificant4AndroidStandalone:
        return mResources.getString(R.string.significant_app_name_standalone);
      case SIGNificantSignOnPhone4Android:
        return mResources.getString(R.string.significant_app_name_signonphone);
      case SIGNificantSignAnywhere4Android:
        return mResources.getString(R.string.significant_app_name_signanywhere);
      case Enrollment:
        return mResources.getString(R.string.significant_app_name_enroll);
    }

    return "unknown";
  }

  /**
   * Without a recorded DocumentImage it casts the current activity, which throws
   * ClassCastException when that activity is not a DocumentImage.
   */
  public static DocumentImage getDocumentImage() throws ClassCastException {
    return mCurrentDocumentImage == null ? (DocumentImage) mCurrentActivity: mCurrentDocumentImage;
  }

  public static LayoutInflater getLayoutInflater(boolean isDocumentImage) {
    // The DocumentImage inflater is used only for client or standalone apps; otherwise the current
    // activity's inflater is returned even when isDocumentImage is true.
    return (isDocumentImage && (isClientApp() || isStandaloneApp())) ? getDocumentImage().getLayoutInflater() : AppContext.mCurrentActivity.getLayoutInflater();
  }

  /**
   * Gives false when no activity is set, because instanceof on null is false.
   */
  public static Boolean isCurrentActivityCaptureSignature() {
    return mCurrentActivity instanceof CaptureSignature;
  }
}
