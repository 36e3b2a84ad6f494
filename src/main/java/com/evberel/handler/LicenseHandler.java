package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.UrlUtils;
import com.evberel.licensing.ProductLicense;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.GetLicense_v1Response;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetLicense_v1Task;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.ProductLicenseException;

import java.io.File;

/**
 * This class implements all necessary functions regarding product licensing.
 */
public class LicenseHandler {
  /**
   * Set only by getLicenseDialog and kept so that a GetLicense_v1 result can refresh the dialog's
   * status. It stays null until that dialog has been created.
   */
  private static LicenseDialog sLicenseDialog;

  private static SharedPreferences sLicensePreferences;

  /**
   * Opened lazily on the first call and cached. After onDestroy sets it to null, the next call
   * reopens the same "ActivationPreference" file.
   */
  @SuppressLint("InlinedApi")
  public static SharedPreferences getLicensePreference() {
    if (sLicensePreferences == null) {
      sLicensePreferences =
          AppContext.mContext.getSharedPreferences("ActivationPreference",
              Context.MODE_MULTI_PROCESS);
    }
    return sLicensePreferences;
  }

  /** The received product license **/
  private static ProductLicense sProductLicense;

  /** The async task object which is used by the WebService call **/
  private static ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask;

  /**
   * Requests the license details for the activation email given in the URI.
   * @param packageUri - included package URI
   */
  public static void activateLicense(Uri packageUri) {
    //only do this in customer products!
    if (AppContext.isStandaloneApp()) {
      // Standalone builds return before the URI is read, so no request is sent.
      return;
    }

    // Uri.getQueryParameter returns null when the parameter is absent, and that null is passed on
    // unchanged as the activation email.
    String activationEmail =
        packageUri.getQueryParameter("ActivationEmail");

    String serverUrlString = UrlUtils.createUrlPreFromQueryParameters(packageUri);

    getLicenseDetailsForUser_v1(serverUrlString, activationEmail);
  }

  /**
   * Calls the Webservice GetLicenseDetailsForUser_v1.
   * @param serverUrlString
   * @param activationEmail
   */
  public static void getLicenseDetailsForUser_v1(String serverUrlString, String activationEmail) {
    // The shared task in DocumentImage goes through removeAsyncWebServiceTask and is then
    // replaced. Only one task is referenced there at a time, so this request replaces any earlier
    // one held in that field.
    DocumentImage.mAsyncWebServiceTask =
        GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

    SIGNificantLog.d("GetLicenseDetailsForUser_v1, start des backgroundtasks!");
    DocumentImage.mAsyncWebServiceTask =
        new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

    DocumentImage.mAsyncWebServiceTask.mWebService =
        new WebService(serverUrlString, AppMembers.sRequestHeaderProperties,
            AppMembers.sCustomQueryParams);

    // Built from this task's web service, so it must come after the WebService assignment above.
    TransactionInformation transactionInformation =
        new TransactionInformation(DocumentImage.mAsyncWebServiceTask.mWebService.getServer());

    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation
        .toXMLString());
    // set parameter for call
    DocumentImage.mAsyncWebServiceTask.setLicenseConfiguration(activationEmail);

    // Requires AppContext.mCurrentActivity to be set when this method is called.
    DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage =
        AppContext.mCurrentActivity
            .getString(R.string.progressDialogGetLicenseDetailsForUser_v1Message);
    DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle =
        AppContext.mCurrentActivity
            .getString(R.string.progressDialogGetLicenseDetailsForUser_v1Title);

    // The result is delivered through DocumentImage.sConfigChangeAwareAsyncTaskHandler, not
    // returned here.
    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.GetLicenseDetailsForUser_v1);
  }

  /**
   * Calls the Webservice UpdateLicenseActiveState_v1.
   * @param serverUrlString
   * @param userEmail
   * @param licenseID
   * @param clientIdentifier
   * @param ipAddress
   * @param licenseComment
   * @param isLicenseUsed
   */
  public static void updateLicenseActiveState_v1(String serverUrlString, String userEmail,
      String licenseID, String clientIdentifier, String ipAddress, String licenseComment,
      boolean isLicenseUsed) {

    // Same sequence as getLicenseDetailsForUser_v1 and the same shared DocumentImage task field,
    // so starting this call replaces a pending license-details request.
    DocumentImage.mAsyncWebServiceTask =
        GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

    SIGNificantLog.d("UpdateLicenseActiveState_v1, start des backgroundtasks!");
    DocumentImage.mAsyncWebServiceTask =
        new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

    DocumentImage.mAsyncWebServiceTask.mWebService =
        new WebService(serverUrlString, AppMembers.sRequestHeaderProperties,
            AppMembers.sCustomQueryParams);

    TransactionInformation transactionInformation =
        new TransactionInformation(DocumentImage.mAsyncWebServiceTask.mWebService.getServer());

    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation
        .toXMLString());
    // set parameter for call
    DocumentImage.mAsyncWebServiceTask
        .setLicenseConfiguration(new UpdateLicenseActiveStateConfiguration(licenseID, userEmail,
            clientIdentifier, ipAddress, licenseComment, isLicenseUsed).toXMLString());

    DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage =
        AppContext.mCurrentActivity
            .getString(R.string.progressDialogUpdateLicenseActiveState_v1Message);
    DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle =
        AppContext.mCurrentActivity
            .getString(R.string.progressDialogUpdateLicenseActiveState_v1Title);

    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.UpdateLicenseActiveState_v1);
  }

  /**
   * Requests a license from the server; empty arguments fall back to the preferences.
   * @param url
   * @param username
   * @param password
   */
  public static void getLicense_v1(String url, String username, String password) {
    // The request is filled before the running-task check, so it is built even when no call is
    // made.
    GetLicense_v1Request request = new GetLicense_v1Request();
    request.setClientIdentifier(DeviceUuidFactory.getUserIdAsString());
    // get user email or null
    String userEmail = DeviceUuidFactory.getUserEmail();
    request.setEmail(userEmail);
    request.setIpAddress(IpAddressUtils.getDeviceIPAddress());
    request.setProductReleaseDate(GeneralUtils.getProductCreationDate());
    request.setProductString(AppContext.getProductName());
    request.setProductVersionString(AppContext.getAppVersion());
    request.allowCreateLicense(true);

    // only start if no task is running
    if (mAsyncWebServiceTask != null
        && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
      // Only one GetLicense_v1 task runs at a time. While a task exists and is not FINISHED, this
      // request and its arguments are dropped.
      SIGNificantToast.makeText(AppContext.mContext, "l\u00e4uft noch!", Toast.LENGTH_SHORT).show();
    } else {
      Bundle bundle = new Bundle();
      bundle.putString("progress_dialog_title",
          AppContext.mCurrentActivity.getString(R.string.licensing_progress_dialog_title));
      bundle.putString("progress_dialog_message",
          AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
      bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      bundle.putBoolean("progress_dialog_cancelable", false);
      // Progress dialog 55 is not cancelable; handleGetLicense_v1Result removes it again.
      AppContext.mCurrentActivity.showDialog(55, bundle);
      // Go to Webservice
      Resources mResources = AppContext.mResources;

      // get server url, if null take default
      if (url == null || url.trim().length() == 0) {
        // A null or whitespace-only url falls back to the stored server URL, then to the default.
        // Username and password fall back to their stored values, or to null if none are stored.
        url = AppContext.mPreferences.getString( //
            mResources.getString(R.string.pref_key_server_url), //
            mResources.getString(R.string.pref_default_server4_url));
      }

      // get auth informations
      if (username == null || username.trim().length() == 0) {
        // get username
        username =
            AppContext.mPreferences.getString(
                mResources.getString(R.string.pref_key_server_username), null);
      }
      if (password == null || password.trim().length() == 0) {
        // get password
        password =
            AppContext.mPreferences.getString(
                mResources.getString(R.string.pref_key_server_password), null);
      }

      // Authentication is written into the shared AppMembers.sRequestHeaderProperties, which the
      // WebService below is built from, so this call must come first.
      WebService.setAuthInRequestHeaderProperties(url, username, password, null, true);

      WebService webService =
          new WebService(url, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
      // call webservice to get license
      mAsyncWebServiceTask =
          new ConfigChangeAwareGetLicense_v1Task(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
              webService, request);
      // The task is kept in mAsyncWebServiceTask, which blocks further requests until
      // handleGetLicense_v1Result clears it.
      mAsyncWebServiceTask.execute();
    }
  }

  /**
   * Evaluate the result of the web service GetLicense_v1
   * @param result
   */
  public static void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    // A null result skips evaluation but still runs the cleanup at the end.
    if (result != null) {
      /**
       * The result can be either a GetLicense_v1Response, or an ErrorInfo
       */
      try {
        if (result instanceof GetLicense_v1Response) {
          // Retrieve the array with the bytes of the signed xml document.
          byte[] data = ((GetLicense_v1Response) result).getGetLicense_v1Result();

          // Create out of the data stream a product license object.
          sProductLicense = ProductLicense.FromByteArray(data);

          // If FromByteArray throws, sProductLicense keeps its previous value. Any exception in
          // this block ends in the outer catch, which only logs it.
          SIGNificantLog.d("ProductLicense: " + sProductLicense.getIssuedTo());

          // Check the validness of the license.
          // If the license is not valid reset it.
          try {
            // A license that is not valid, or whose check throws, resets sProductLicense to null.
            // isLicensed() then reports false and nothing is saved.
            if (!sProductLicense.checkValid()) {
              sProductLicense = null;
            }
          } catch (ProductLicenseException e) {
            e.printStackTrace();
            SIGNificantLog.w("Significant", "ProductLicense is not valid!");
            sProductLicense = null;
          }

          // If the license is valid. Save it to the disk.
          if (sProductLicense != null) {
            // save licenseDocument
            String licenseFilePath =
                AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator
                    + "license";

            SIGNificantLog.d("ProductLicense: , speichere license nach "
                + licenseFilePath);
            // Written to "license" in the app files directory, the same path used by
            // processLicenseFromIntent, so each source overwrites the other.
            sProductLicense.save2File(licenseFilePath);
            // Inform the SdkManager that the product got a license.
            SdkManager.sharedInstance().onProductGotLicensed();
          }

          // Runs for valid and rejected licenses alike.
          if (sLicenseDialog != null) {
            sLicenseDialog.updateStatus();
          }
        } else if (result instanceof ErrorInfo) {
          ErrorInfo errorInfo = (ErrorInfo) result;

          // SdkManager gets the error first; the ErrorHandler only runs when it returns false.
          if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(errorInfo.getException())) {
            SIGNificantLog.d("ProductLicense Error: " + errorInfo.getErrorID() + ", message: "
                + errorInfo.getErrorMessage());

            ErrorHandler errorHandler =
                new ErrorHandler(AppContext.getDocumentImage());
            errorHandler.handleError(errorInfo);
          }

        } else {
          SIGNificantLog.w("Significant", "Unknown result form server");
        }
      } catch (Exception ex) {
        SIGNificantLog.e("Significant", "Error in handleGetProfileInformationResult", ex);
      }
    }

    // Runs for every outcome, including null, unknown result types and caught exceptions. Clearing
    // the field lets getLicense_v1 start another request.
    mAsyncWebServiceTask.cancel(true);
    mAsyncWebServiceTask = null;

    // Removes progress dialog 55 shown by getLicense_v1.
    AppContext.mCurrentActivity.removeDialog(55);
  }

  /**
   * Evaluate the received license and save it to the disk.
   * @param productLicense
   */
  public static void processLicenseFromIntent(ProductLicense productLicense) {
    // A null, invalid or uncheckable license leaves sProductLicense unchanged.
    SIGNificantLog.d("Significant, standaloneApp, loadWorkstepDocumentFromUri, found XML file!");
    // received product license, store it on the device
    if (productLicense != null) {
      SIGNificantLog.d("ProductLicense: " + productLicense.getIssuedTo());
      // check whether license is valid
      try {
        // Only a license that passes checkValid is stored in sProductLicense, saved to disk and
        // reported to SdkManager.
        if (productLicense.checkValid()) {
          // state is valid, store it
          setProductLicense(productLicense);

          // store file within app
          String licenseFilePath =
              AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator
                  + "license";

          productLicense.save2File(licenseFilePath);

          SIGNificantLog.i("Significant", "ProductLicense IS VALID!");
          SIGNificantLog.d("ProductLicense: , speichere license nach "
              + licenseFilePath);

          AppContext.mCurrentActivity
              .showDialog(91);

          // Inform the SdkManager that the product got a license.
          SdkManager.sharedInstance().onProductGotLicensed();

        } else {
          // license not valid
          SIGNificantLog.w("Significant", "ProductLicense is not valid!");

          // The toast appears only when SdkManager does not handle the failure. Null is passed
          // because no exception occurred.
          if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(null)) {
            SIGNificantToast.makeText(AppContext.mContext,
                AppContext.mResources.getString(R.string.error_license_not_valid), Toast.LENGTH_LONG)
                .show();
          }
        }
      } catch (ProductLicenseException e) {
        // license could not be checked
        SIGNificantLog.w("Significant", "ProductLicense is not valid!", e);
        if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(e)) {
          SIGNificantToast.makeText(AppContext.mContext,
              AppContext.mResources.getString(R.string.error_license_not_valid), Toast.LENGTH_LONG)
              .show();
        }
      }
    } else {
      // no license
      SIGNificantLog.w("Significant", "found no ProductLicense file!");
      if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(null)) {
        SIGNificantToast.makeText(AppContext.mContext,
            AppContext.mResources.getString(R.string.error_license_not_found), Toast.LENGTH_LONG)
            .show();
      }

    }
  }

  /**
   * check whether there is an valid license
   * @return true if license is valid
   */
  public static boolean isLicensed() {
    // Needs both a license and its valid flag. setLicensedState can clear the flag while the
    // license object stays set.
    return (sProductLicense != null && sProductLicense.isValid());
  }

  /**
   * Set the license state.
   * @param status
   */
  public static void setLicensedState(boolean status) {
    // Without a license this call has no effect, so isLicensed() stays false.
    if (sProductLicense != null) {
      sProductLicense.setValid(status);
    } // else do nothing there is no license to set
  }

  /**
   * Return the product license
   * @return product license or null
   */
  public static ProductLicense getProductlicense() {
    return sProductLicense;
  }

  /**
   * Set the product license
   * @param productLicense
   */
  public static void setProductLicense(ProductLicense productLicense) {
    sProductLicense = productLicense;
  }

  /**
   * Return the dialog to show it
   * @return the new license dialog
   */
  public static Dialog getLicenseDialog() {
    // Dropping the activity's cached dialog 91 (shown by processLicenseFromIntent) makes the next
    // show build this new instance.
    AppContext.mCurrentActivity.removeDialog(91);
    sLicenseDialog = new LicenseDialog();
    // Updated before returning so the first display reflects the current license.
    sLicenseDialog.updateStatus();
    return sLicenseDialog;
  }

  /**
   * cleans up the license handler and all members
   */
  public static void onDestroy() {
    // This only drops references. A running task is not cancelled, and sLicenseDialog keeps its
    // value.
    sLicensePreferences = null;
    sProductLicense = null;
    mAsyncWebServiceTask = null;
  }
}
