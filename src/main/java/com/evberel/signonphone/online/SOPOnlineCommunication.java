/*
 * Runs the sign-on-phone online flow. Local checks first decide whether finger or pen signing is
 * allowed. The code then asks the customer server for its version, then for the expected token
 * length, then for the sign task matching the token. When that task is active, it launches the
 * signature capture activity with the task's data. Each step is an async task held in a single
 * slot, and its result callback either starts the next step, reports an error through
 * SOPErrorHandling and the result listener, or schedules a retry with a decremented counter
 * through retryWebservice. One shared instance keeps the token, URLs, credentials, timeout,
 * customer and flags across calls, and a second slot loads the customer logo on its own.
 */
package com.evberel.signonphone.online;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetTokenLengthAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetVersionAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingLogoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.HashMap;

import org.kobjects.base64.Base64;

/**
 * The central class for realising a sign on phone signature transaction.
 * 
 */
public class SOPOnlineCommunication
      implements ConfigChangeAwareAsyncTaskListener
{
   private static final String DEBUG_TAG = "SOPOnlineCommunication";

   // members
   private static SOPOnlineCommunication sSopOnlineCommunication;
   /**
    * Token of the current transaction. Its length is compared with the server's reported token
    * length, it is sent with the sign-task request, and it goes into every error report and to the
    * capture activity.
    */
   private String mToken;
   /**
    * Base URL for the get-version, token-length and sign-task requests; both start methods set it
    * from the caller's customer URL.
    */
   private String mUrlServerCustomer;
   /**
    * Server base URL read from resources; only loadCustomerLogo sends requests to it.
    */
   private String mUrlServer;
   /**
    * Slot for the one in-flight request of the version, token-length and sign-task chain. Each
    * step refuses to start while the task here is unfinished, and each result handler clears it,
    * so a step must finish before the next one is created.
    */
   private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask =
         null;
   /**
    * Separate slot for the logo download, so it neither blocks nor is blocked by the chain;
    * stopAsyncWebServiceTask does not cancel it.
    */
   private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTaskLogo =
         null;
   /**
    * Request timeout in milliseconds, overwritten from resources by both start methods.
    * retryWebservice also uses it to pace retries, so a new request does not start before the
    * previous one's timeout window has passed.
    */
   private int mWebServiceTimeout = 15 * 1000;
   /**
    * Customer handed to the capture activity as a Parcelable extra; it also supplies the logo file
    * name and path mode for loadCustomerLogo.
    */
   private SOPCustomer mCurrentCustomer;
   /**
    * Filled from preferences by reloadAuthentificationSettings. When SOPAuthenticationHandler
    * approves them, they are joined as username:password into an Authorization header on each
    * request.
    */
   private String mCredentialsUsername = null;
   private String mCredentialsPassword = null;
   /**
    * Request code passed to startActivityForResult when the capture activity is launched, so the
    * calling activity can match the result.
    */
   private int mActivityRequestCode = 0;

   /**
    * Set only after a successful get-version response; getServerVersion substitutes V1 while it is
    * still null.
    */
   public ServerVersion mServerVersion = null;
   /**
    * When true, all three chain result handlers drop their result and only clear the task slot.
    * startCaptureSignatureFromSDK resets it to false; startCaptureSignature leaves it as it was.
    */
   public boolean mStopGettingSignTask = false;
   /**
    * True while the chain is working toward a sign task. getVersion sets it, a sign-task result
    * clears it, and it is set again before a sign-task retry. A scheduled retry only fires while
    * it is true.
    */
   public boolean mGettingSignTask = false;

   /**
    * Start time of the latest chain request in milliseconds, used by retryWebservice to compute
    * how long to wait.
    */
   private long mLastWebserviceStartTime = 0;

   /**
    * Receives logo bytes and error reports. It may be null, in which case errors still go to
    * SOPErrorHandling.
    */
   private SOPOnlineResultListener mResultListener = null;

   /**
    * singleton, private constructor
    */
   private SOPOnlineCommunication()
   {
   }

   /**
    * get the shared instance of SOPOnlineCommunication
    * 
    * @return SOPOnlineCommunication
    */
   public static SOPOnlineCommunication sharedInstance()
   {
      // Created on the first call; every later call returns the same instance, so fields such as
      // the stop flag, token and listener carry over from one transaction to the next.
      if (sSopOnlineCommunication == null)
         sSopOnlineCommunication = new SOPOnlineCommunication();
      return sSopOnlineCommunication;
   }

   /**
    * Entry point for a transaction with a known customer. The listener is stored before the
    * permission check so that a refusal in isAllowedToSign also reaches it. The check throws to
    * abort the start before any field of the new transaction is set.
    */
   public void startCaptureSignature(SOPOnlineResultListener listener,
         String token, SOPCustomer customer, String customerUrl, int requestCode)
         throws Exception
   {
      mResultListener = listener;
      isAllowedToSign();

      mUrlServerCustomer = customerUrl;
      mCurrentCustomer = customer;
      mToken = token;
      mActivityRequestCode = requestCode;

      // Credentials are reloaded from preferences for each transaction, so a changed username or
      // password applies on the next start.
      reloadAuthentificationSettings();

      mUrlServer = AppContext.mResources
            .getString(R.string.pref_default_signonphone_server_url_base);

      // The resource string is parsed as an integer; a non-numeric value throws and leaves the
      // chain unstarted.
      mWebServiceTimeout = Integer
            .valueOf(AppContext.mResources
                  .getString(R.string.pref_default_signonphone_network_timeout));

      // Each step of the chain starts with a fresh retry budget from the same resource. The
      // counter is decremented only by retries within that step.
      getVersion(Integer.parseInt(AppContext.mResources
            .getString(R.string.pref_default_signonphone_webservice_retry_counter)));
   }

   /**
    * SDK entry point. Instead of a stored customer, it builds a fresh SOPCustomer that carries
    * only the button colours and URL. It does not set the result listener, credentials or
    * mUrlServer, so those keep the values stored by earlier calls on this shared instance.
    */
   public void startCaptureSignatureFromSDK(String token, String customerUrl,
         int buttonFgColor, int buttonBgColor, int requestCode)
         throws Exception
   {
      isAllowedToSign();

      mCurrentCustomer = new SOPCustomer();
      mCurrentCustomer.mSigButtonFg = buttonFgColor;
      mCurrentCustomer.mSigButtonBg = buttonBgColor;
      mCurrentCustomer.mCustomerURL = customerUrl;

      // Cleared here so that a transaction stopped earlier does not make the handlers drop this
      // transaction's results.
      mStopGettingSignTask = false;
      mToken = token;
      mUrlServerCustomer = customerUrl;
      mWebServiceTimeout = Integer
            .valueOf(AppContext.mResources
                  .getString(R.string.pref_default_signonphone_network_timeout));
      mActivityRequestCode = requestCode;

      getVersion(Integer.parseInt(AppContext.mResources
            .getString(R.string.pref_default_signonphone_webservice_retry_counter)));
   }

   /**
    * Throws to stop the caller when signing is not permitted, after reporting the reason through
    * handleError; it returns normally when signing may go ahead. Besides checking, it may rewrite
    * the pen-mode preference.
    */
   private void isAllowedToSign() throws Exception
   {
      // When pen mode is already chosen in preferences, the pen detector is notified first, so the
      // pen queries below see the current state.
      if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(
            R.string.pref_key_usepenmode), false))
         PenDeviceDetector.newPenDetected();

      // When finger signing is not allowed by default and the device either has no pen or has an
      // active supported pen, pen mode is forced on in preferences, whatever the user had set.
      if ((!PenDeviceDetector.isDeviceWithPen() || PenDeviceDetector.isAnyPenActiveAndSupported())
            && !AppContext.mResources
                  .getBoolean(R.bool.pref_default_finger_allowed_to_sign))
      {
         // override setting
         SharedPreferences.Editor editor = AppContext.mPreferences.edit();
         editor.putBoolean(AppContext.mResources
               .getString(R.string.pref_key_usepenmode), true);
         editor.apply();
      }

      // Refused when the device has no pen, finger signing is not allowed, and no pen is enabled
      // in preferences. Example: a device without a pen and with the finger default false passes
      // only if isRenreriaPenEnabledInPrefs returns true.
      if (!(PenDeviceDetector.isDeviceWithPen())
            && !(AppContext.mResources
                  .getBoolean(R.bool.pref_default_finger_allowed_to_sign))
            && !(PenDeviceDetector.isRenreriaPenEnabledInPrefs()))
      {
         SIGNificantLog.d("captureSignature, finger allowed to sign = false");

         handleError("Finger is not allowed to sign", AppContext.mResources
               .getString(R.string.dialog_message_finger_is_not_allowed_to_sign));

         throw new Exception("Finger is not allowed to sign");
      }

      // The SDK event listener gets the final say; a true return refuses signing even when every
      // pen and finger check has passed.
      if (SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign())
      {
         SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");

         handleError("Device is not allowed to sign", AppContext.mResources
               .getString(R.string.dialog_message_device_is_not_allowed_to_sign));

         throw new Exception("Device is not allowed to sign");
      }
   }

   /**
    * Downloads the customer's logo in its own slot; handleLoadMappingLogoAsyncTaskResult passes
    * the bytes to the listener stored here.
    */
   public void loadCustomerLogo(SOPOnlineResultListener listener,
         SOPCustomer customer)
   {
      mResultListener = listener;
      mCurrentCustomer = customer;

      reloadAuthentificationSettings();

      mUrlServer = AppContext.mResources
            .getString(R.string.pref_default_signonphone_server_url_base);

      // Only one logo load runs at a time, and a call while the previous task is pending or
      // running starts nothing. The listener and customer above have already been replaced by
      // then, so the running load reports to the new listener.
      if ((mAsyncWebServiceTaskLogo == null)
            || (mAsyncWebServiceTaskLogo.getStatus() == AsyncTask.Status.FINISHED))
      {
         SIGNificantLog.d(DEBUG_TAG, "loadLogo called");

         // loadLogo uses a different timeout (only 5 seconds)
         WebService webservice = new WebService(mUrlServer, 5000);

         // The same Authorization header as in the chain requests is added, and only when the
         // authentication handler accepts the stored username and password.
         if (SOPAuthenticationHandler.sharedInstance()
               .shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
         {
            HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("Authorization", mCredentialsUsername + ":"
                  + mCredentialsPassword);

            webservice.setRequestHeaderPropertiesAndCustomQueryParams(
                  httpHeaders, null);
         }

         mAsyncWebServiceTaskLogo = new ConfigChangeAwareLoadMappingLogoAsyncTask(
               this, webservice, mCurrentCustomer.mLogoFileName,
               mCurrentCustomer.mUseCompletePath);
         mAsyncWebServiceTaskLogo.setListener(this);
         mAsyncWebServiceTaskLogo.execute();
      }
   }

   /**
    * Cancels only the chain's current request and empties the slot so a new step may start. It
    * neither sets mStopGettingSignTask nor touches the logo task, and a retry already waiting in
    * retryWebservice still fires while mGettingSignTask is true.
    */
   public void stopAsyncWebServiceTask()
   {
      if (mAsyncWebServiceTask != null)
      {
         mAsyncWebServiceTask.cancel(true);
         mAsyncWebServiceTask = null;
      }
   }

   /**
    * Forwards the downloaded bytes unchanged and frees the logo slot, so the next loadCustomerLogo
    * call can start a new download.
    */
   @Override
   public void handleLoadMappingLogoAsyncTaskResult(byte[] logoBytes)
   {
      SIGNificantLog.d(DEBUG_TAG, "handleLoadMappingLogoAsyncTaskResult");

      if (mResultListener != null)
      {
         mResultListener.onLoadLogoWithResult(logoBytes);
      }

      mAsyncWebServiceTaskLogo = null;
   }

   /**
    * Falls back to the username and password defaults from resources when preferences hold no
    * value for the keys.
    */
   private void reloadAuthentificationSettings()
   {
      mCredentialsUsername = AppContext.mPreferences
            .getString(
                  AppContext.mResources
                        .getString(R.string.pref_key_signonphone_server_username),
                  AppContext.mResources
                        .getString(R.string.pref_default_signonphone_server_username));

      mCredentialsPassword = AppContext.mPreferences
            .getString(
                  AppContext.mResources
                        .getString(R.string.pref_key_signonphone_server_password),
                  AppContext.mResources
                        .getString(R.string.pref_default_signonphone_server_password));
   }

   /*
    * *********************************************************** Get server
    * version
    */
   private void getVersion(int webserviceRetryCounter)
   {
      // First step of the chain and the only one that checks the web-service session. When the
      // check fails, nothing starts and no error is reported here.
      if (!SessionTimeOutHandler.checkWebServiceSession())
         return;

      // With the retry budget used up, checkForLastRetry has already scheduled the network error,
      // so nothing is sent.
      if (checkForLastRetry(webserviceRetryCounter))
         return;

      // A request still in flight blocks a new one; the call is dropped with a warning, not
      // queued.
      if ((mAsyncWebServiceTask != null)
            && (mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
      {
         SIGNificantLog.w(DEBUG_TAG, "getVersion: Webservice is still running");

         return;
      }

      SIGNificantLog.d(DEBUG_TAG, "getVersion called");

      // Marks the chain as active, which lets retries scheduled by retryWebservice go ahead for
      // all three steps.
      mGettingSignTask = true;

      WebService webservice = new WebService(mUrlServerCustomer,
            mWebServiceTimeout);

      if (SOPAuthenticationHandler.sharedInstance()
            .shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
      {
         HashMap<String, String> httpHeaders = new HashMap<String, String>();
         httpHeaders.put("Authorization", mCredentialsUsername + ":"
               + mCredentialsPassword);

         webservice.setRequestHeaderPropertiesAndCustomQueryParams(httpHeaders,
               null);
      }

      // The counter travels with the task and comes back in the result callback, so a retry can
      // decrement the value this attempt used.
      mAsyncWebServiceTask = new ConfigChangeAwareGetVersionAsyncTask(this,
            webservice, webserviceRetryCounter);
      mAsyncWebServiceTask.setListener(this);
      mLastWebserviceStartTime = System.currentTimeMillis();
      mAsyncWebServiceTask.execute();
   }

   /**
    * Turns the version reply into the next step. On success it parses the version into
    * mServerVersion and starts getTokenLength with a new retry budget, and a server error reply is
    * reported. An ErrorInfo is reported or retried depending on the retry resource, and any other
    * result is retried or reported as an unknown server error. A null result starts nothing and
    * reports nothing.
    */
   @Override
   public void handleGetVersionAsyncTaskResult(
         AbstractWebServiceResult abstractWebServiceResult,
         int webserviceRetryCounter)
   {
      // A stopped transaction discards the result here, before any error is reported or the next
      // step is started.
      if (mStopGettingSignTask)
      {
         mAsyncWebServiceTask = null;
         return;
      }

      SIGNificantLog.d(DEBUG_TAG, "handleGetVersionAsyncTaskResult");

      if (abstractWebServiceResult != null)
      {
         try
         {
            if (abstractWebServiceResult instanceof GetVersionResult)
            {
               GetVersionResult getVersionResult = (GetVersionResult) abstractWebServiceResult;
               if (getVersionResult.isSuccess())
               {
                  // A version string with fewer than four dot-separated numbers throws inside
                  // ServerVersion.getVersion; the catch below turns that into the generic
                  // unknown-error report.
                  mServerVersion = ServerVersion.getVersion(getVersionResult
                        .getResult());

                  // The slot is emptied before getTokenLength runs, because that method refuses to
                  // start while the slot holds an unfinished task.
                  mAsyncWebServiceTask = null;
                  getTokenLength(Integer.parseInt(AppContext.mResources
                        .getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                  return;

               }
               else
               {
                  handleError(getVersionResult.getErrorCode(),
                        getVersionResult.getErrorMessage());
               }

               mAsyncWebServiceTask = null;
            }
            else if ((abstractWebServiceResult instanceof ErrorInfo)
                  && (!(AppContext.mResources
                        .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                  || (((ErrorInfo) abstractWebServiceResult).mErrorID
                        .equals(WebServiceResult.BadPasswordException
                              .toString()))))
            {
               // Reached for an ErrorInfo when retries on network errors are disabled, or for a
               // bad-password error even when they are enabled. Wrong credentials are therefore
               // reported at once instead of being retried until the budget runs out.
               ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
               handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
               SIGNificantLog.w(DEBUG_TAG, "Error result: "
                     + errorInfo.getErrorID() + ", message: "
                     + errorInfo.getErrorMessage());

               mAsyncWebServiceTask = null;
            }
            else
            {
               // Reached for any other result type, or for an ErrorInfo when retries are enabled.
               // With retries disabled, only a result that is neither the expected type nor an
               // ErrorInfo gets here, and it is reported as an unknown server error.
               if (!(AppContext.mResources
                     .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)))
               {
                  SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");

                  handleError(
                        AppContext.mResources.getString(R.string.error_generic),
                        AppContext.mResources
                              .getString(R.string.signonphone_dialog_text_unknown_server_error));
               }
               else
               {
                  if (abstractWebServiceResult instanceof ErrorInfo)
                  {
                     ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
                     SIGNificantLog.w(DEBUG_TAG,
                           "Retry webservice, because of occurring error result: "
                                 + errorInfo.getErrorID() + ", message: "
                                 + errorInfo.getErrorMessage());

                  }

                  // Schedules another get-version request with the counter reduced by one;
                  // retryWebservice clears the slot before the delay starts.
                  retryWebservice(SOPWebserviceType.GetVersion,
                        webserviceRetryCounter);
               }
            }
         }
         catch (Exception e)
         {
            SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: "
                  + e);

            // Any exception while handling the result, such as a malformed version string, ends
            // the chain with the generic unknown-error message, and no retry is scheduled.
            handleError(
                  AppContext.mResources.getString(R.string.error_generic),
                  AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_unknown_error));
         }
      }
      // Clearing the slot on every path lets the next start or step create a new task, even after
      // an error.
      mAsyncWebServiceTask = null;
   }

   /*
    * *********************************************************** Get token
    * length
    */
   private void getTokenLength(int webserviceRetryCounter)
   {
      // Called only after a successful version reply or from a token-length retry, so no session
      // check is repeated here.
      if (checkForLastRetry(webserviceRetryCounter))
         return;

      if ((mAsyncWebServiceTask != null)
            && (mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
      {
         SIGNificantLog.w(DEBUG_TAG,
               "getTokenLength: Webservice is still running");

         return;
      }

      SIGNificantLog.d(DEBUG_TAG, "getVersion called");

      WebService webservice = new WebService(mUrlServerCustomer,
            mWebServiceTimeout);

      if (SOPAuthenticationHandler.sharedInstance()
            .shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
      {
         HashMap<String, String> httpHeaders = new HashMap<String, String>();
         httpHeaders.put("Authorization", mCredentialsUsername + ":"
               + mCredentialsPassword);

         webservice.setRequestHeaderPropertiesAndCustomQueryParams(httpHeaders,
               null);
      }

      // Same request setup as getVersion, with the customer URL, the timeout and the optional
      // Authorization header; only the task type differs.
      mAsyncWebServiceTask = new ConfigChangeAwareGetTokenLengthAsyncTask(this,
            webservice, webserviceRetryCounter);
      mAsyncWebServiceTask.setListener(this);
      mLastWebserviceStartTime = System.currentTimeMillis();
      mAsyncWebServiceTask.execute();
   }

   /**
    * Checks the server's expected token length against the stored token before asking for the sign
    * task.
    */
   @Override
   public void handleGetTokenLengthAsyncTaskResult(
         AbstractWebServiceResult abstractWebServiceResult,
         int webserviceRetryCounter)
   {
      if (mStopGettingSignTask)
      {
         mAsyncWebServiceTask = null;
         return;
      }

      SIGNificantLog.d(DEBUG_TAG, "handleGetTokenLengthAsyncTaskResult");

      if (abstractWebServiceResult != null)
      {
         try
         {
            if (abstractWebServiceResult instanceof GetTokenLengthTaskResult)
            {
               GetTokenLengthTaskResult getTokenLengthTaskResult = (GetTokenLengthTaskResult) abstractWebServiceResult;
               if (getTokenLengthTaskResult.isSuccess())
               {
                  String tokenLength = getTokenLengthTaskResult.getResult();

                  mAsyncWebServiceTask = null;

                  // Compare to chosen token
                  if ((mToken == null)
                        || (tokenLength == null)
                        || (mToken.length() != Integer.parseInt(tokenLength)))
                  {
                     // Reached when the token or the reply is null or the lengths differ. Example:
                     // a six-character token with reply "6" goes on to getSignTask, while reply
                     // "8" gives ERR0003. A reply that is not a number throws in parseInt and ends
                     // in the generic unknown-error report.
                     handleError(
                           "ERR0003",
                           AppContext.mResources
                                 .getString(R.string.signonphone_dialog_text_token_has_invalid_length));
                  }
                  else
                  {
                     // The sign-task step gets a fresh retry budget, and the slot was already
                     // emptied above, so getSignTask can start.
                     getSignTask(
                           mToken,
                           Integer.parseInt(AppContext.mResources
                                 .getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                     return;

                  }
               }
               else
               {
                  handleError(getTokenLengthTaskResult.getErrorCode(),
                        getTokenLengthTaskResult.getErrorMessage());
               }

               mAsyncWebServiceTask = null;
            }
            else if ((abstractWebServiceResult instanceof ErrorInfo)
                  && !(AppContext.mResources
                        .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)))
            {
               // Unlike the version handler, this one makes no exception for a bad-password error:
               // with retries enabled, every ErrorInfo goes to the retry branch.
               ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
               handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
               SIGNificantLog.w(DEBUG_TAG, "Error result: "
                     + errorInfo.getErrorID() + ", message: "
                     + errorInfo.getErrorMessage());

               mAsyncWebServiceTask = null;
            }
            else
            {
               if (!(AppContext.mResources
                     .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)))
               {
                  SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");

                  handleError(
                        AppContext.mResources.getString(R.string.error_generic),
                        AppContext.mResources
                              .getString(R.string.signonphone_dialog_text_unknown_server_error));
               }
               else
               {
                  if (abstractWebServiceResult instanceof ErrorInfo)
                  {
                     ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
                     SIGNificantLog.w(DEBUG_TAG,
                           "Retry webservice, because of occurring error result: "
                                 + errorInfo.getErrorID() + ", message: "
                                 + errorInfo.getErrorMessage());

                  }

                  // Retries this step only; the version is not fetched again.
                  retryWebservice(SOPWebserviceType.GetTokenLength,
                        webserviceRetryCounter);
               }
            }
         }
         catch (Exception e)
         {
            SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: "
                  + e);

            handleError(
                  AppContext.mResources.getString(R.string.error_generic),
                  AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_unknown_error));
         }
      }

      mAsyncWebServiceTask = null;
   }

   /*
    * *********************************************************** Get sign task
    */
   private void getSignTask(final String token, int webserviceRetryCounter)
   {
      // Reached only after a matching token length or from a sign-task retry, which reuses mToken.
      if (checkForLastRetry(webserviceRetryCounter))
         return;

      if ((mAsyncWebServiceTask != null)
            && (mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
      {
         SIGNificantLog.w(DEBUG_TAG, "getSignTask: Webservice is still running");

         return;
      }

      SIGNificantLog.d(DEBUG_TAG, "getSignTask called");

      WebService webservice = new WebService(mUrlServerCustomer,
            mWebServiceTimeout);

      if (SOPAuthenticationHandler.sharedInstance()
            .shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
      {
         HashMap<String, String> httpHeaders = new HashMap<String, String>();
         httpHeaders.put("Authorization", mCredentialsUsername + ":"
               + mCredentialsPassword);

         webservice.setRequestHeaderPropertiesAndCustomQueryParams(httpHeaders,
               null);
      }

      // The client identifier and device IP address go with the request and into the info log
      // below.
      String clientIdentifier = DeviceUuidFactory
            .getEmailAndDeviceIdAsString(AppContext.mContext);

      String clientIp = IpAddressUtils.getDeviceIPAddress();

      SIGNificantLog.i(DEBUG_TAG, "getSignTask for token: " + token
            + ", email, clientIdentifier" + clientIdentifier
            + ", clientIp" + clientIp);

      mAsyncWebServiceTask = new ConfigChangeAwareGetSignTaskAsyncTask(this,
            webservice, webserviceRetryCounter, token, "", clientIdentifier,
            clientIp, true, false);
      mAsyncWebServiceTask.setListener(this);
      mLastWebserviceStartTime = System.currentTimeMillis();
      mAsyncWebServiceTask.execute();
   }

   /**
    * Coarse server generation derived from the version string that get-version reports.
    */
   public enum ServerVersion
   {
      V1, V2, V3;

      public static ServerVersion getVersion(String stringVersion)
      {
         // version 0.0.0.0 counts as the newest server version
         if (!TextUtils.isEmpty(stringVersion))
         {
            String[] versionParts = stringVersion.split("\\.");

            int majorPart = Integer.parseInt(versionParts[0], 10);
            int minorPart = Integer.parseInt(versionParts[1], 10);
            int revisionPart = Integer.parseInt(versionParts[2], 10);
            int buildPart = Integer.parseInt(versionParts[3], 10);

            if ((majorPart > 6) || ((majorPart == 0) && (minorPart == 0) && (revisionPart == 0) && (buildPart == 0)))
               return V3;
            if (majorPart == 6)
            {
               if (minorPart >= 5)
                  return V3;

               return (minorPart >= 1) ? V2 : V1;
            }
         }
         return V1;
      }
   }

   /**
    * Last step of the chain. An active task opens the capture activity, and inactive or deleted
    * tasks are reported with the token in the message. Errors follow the same report-or-retry
    * rules as the token-length step.
    */
   @Override
   public void handleGetSignTaskAsyncTaskResult(
         AbstractWebServiceResult abstractWebServiceResult,
         int webserviceRetryCounter, boolean sendTransactionCodePossible,
         boolean isTransactionCodeCorrect)
   {
      if (mStopGettingSignTask)
      {
         mAsyncWebServiceTask = null;
         return;
      }

      // Cleared on any sign-task result that is not discarded; only the retry branch below sets it
      // back to true.
      mGettingSignTask = false;

      SIGNificantLog.d(DEBUG_TAG, "handleGetSignTaskAsyncTaskResult");

      if (abstractWebServiceResult != null)
      {
         try
         {
            if (abstractWebServiceResult instanceof GetSignTaskResult)
            {
               GetSignTaskResult getSignTaskResult = (GetSignTaskResult) abstractWebServiceResult;
               if (getSignTaskResult.isSuccess())
               {
                  // The inactive and deleted states go to handleError with an information or
                  // token-error title in place of an error code, so they reach the listener's
                  // onHandleError like errors.
                  switch (getSignTaskResult.getTaskState())
                  {
                  case Active:
                     // Only the Active state leads on to signature capture.
                     captureSignature(getSignTaskResult);
                     break;

                  case InactiveAccepted:
                     handleError(
                           AppContext.mResources
                                 .getString(R.string.signonphone_dialog_title_information),
                           AppContext.mResources
                                 .getString(
                                       R.string.signonphone_dialog_text_inactive_accepted,
                                       mToken));
                     break;

                  case InactiveRejected:
                     handleError(
                           AppContext.mResources
                                 .getString(R.string.signonphone_dialog_title_information),
                           AppContext.mResources
                                 .getString(
                                       R.string.signonphone_dialog_text_inactive_rejected,
                                       mToken));
                     break;

                  case InactiveUndefined:
                     handleError(
                           AppContext.mResources
                                 .getString(R.string.signonphone_dialog_title_information),
                           AppContext.mResources
                                 .getString(
                                       R.string.signonphone_dialog_text_inactive_undefined,
                                       mToken));
                     break;

                  case Deleted:
                     handleError(
                           AppContext.mResources
                                 .getString(R.string.signonphone_dialog_title_token_error),
                           AppContext.mResources
                                 .getString(
                                       R.string.signonphone_dialog_text_token_does_not_exist,
                                       mToken));
                     break;
                  }
               }
               else
               {
                  handleError(getSignTaskResult.getErrorCode(),
                        getSignTaskResult.getErrorMessage());
               }

               mAsyncWebServiceTask = null;
            }
            else if ((abstractWebServiceResult instanceof ErrorInfo)
                  && !(AppContext.mResources
                        .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)))
            {
               ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
               handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
               SIGNificantLog.w(DEBUG_TAG, "Error result: "
                     + errorInfo.getErrorID() + ", message: "
                     + errorInfo.getErrorMessage());

               mAsyncWebServiceTask = null;
            }
            else
            {
               if (!(AppContext.mResources
                     .getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)))
               {
                  SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");

                  handleError(
                        AppContext.mResources.getString(R.string.error_generic),
                        AppContext.mResources
                              .getString(R.string.signonphone_dialog_text_unknown_server_error));
               }
               else
               {
                  if (abstractWebServiceResult instanceof ErrorInfo)
                  {
                     ErrorInfo errorInfo = (ErrorInfo) abstractWebServiceResult;
                     SIGNificantLog.w(DEBUG_TAG,
                           "Retry webservice, because of occurring error result: "
                                 + errorInfo.getErrorID() + ", message: "
                                 + errorInfo.getErrorMessage());

                  }

                  // Set again because it was cleared above; without it, the delayed retry in
                  // retryWebservice would see false and never send the request.
                  mGettingSignTask = true;
                  retryWebservice(SOPWebserviceType.GetSignTask,
                        webserviceRetryCounter);
               }
            }
         }
         catch (Exception e)
         {
            SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: "
                  + e);

            handleError(
                  AppContext.mResources.getString(R.string.error_generic),
                  AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_unknown_error));
         }
      }

      mAsyncWebServiceTask = null;
   }

   /**
    * Waits out the rest of the last request's timeout window, then repeats the given step with the
    * counter reduced by one. Example: with a 15000 ms timeout and a request started at T, a
    * failure handled at T+4000 waits 11000 ms; a failure after the timeout gives zero or less, so
    * there is no wait.
    */
   private void retryWebservice(
         final SOPWebserviceType webserviceType, final int webserviceRetryCounter)
   {
      // Emptied now so the repeated step is not blocked by its own task, which would otherwise
      // still sit in the slot.
      mAsyncWebServiceTask = null;

      long currentTime = System.currentTimeMillis();

      final long deltaTime = (mLastWebserviceStartTime + mWebServiceTimeout - currentTime);

      // The delay runs on a plain background thread; the next getVersion, getTokenLength or
      // getSignTask call is then posted to the UI thread, where the chain's fields are handled.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               if (deltaTime > 0)
                  Thread.sleep(deltaTime);
            }
            catch (InterruptedException e)
            {
               // An interrupted wait only prints the trace and goes on to post the retry early.
               e.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
               @Override
               public void run()
               {
                  // The retry is dropped when mGettingSignTask has been cleared meanwhile, for
                  // example by a sign-task result that was not retried.
                  if (mGettingSignTask)
                  {
                     switch (webserviceType)
                     {
                     case GetVersion:
                        // A counter that reaches zero here makes the called step show the network
                        // error instead of sending.
                        getVersion(webserviceRetryCounter - 1);
                        break;

                     case GetTokenLength:
                        getTokenLength(webserviceRetryCounter - 1);
                        break;

                     case GetSignTask:
                        // Reads mToken at retry time, not the token the failed attempt was given.
                        getSignTask(SOPOnlineCommunication.this.mToken,
                              webserviceRetryCounter - 1);
                        break;
                     }
                  }
               }
            });
         }
      }).start();
   }

   /**
    * Reports each error twice. It goes first to SOPErrorHandling with the token and the current
    * activity, which is passed only when it is a FragmentActivity and is null otherwise. It then
    * goes to the result listener when one is set.
    */
   private void handleError(String error, String errorMessage)
   {
      SOPErrorHandling.sharedInstance().handleError(
            (AppContext.mCurrentActivity instanceof FragmentActivity) ? (FragmentActivity) AppContext.mCurrentActivity
                  : null, error, errorMessage, mToken);

      if (mResultListener != null)
         mResultListener.onHandleError(error, errorMessage);
   }

   private boolean checkForLastRetry(int webserviceRetryCounter)
   {
      // Zero or below means the retries are used up. The error is posted to the UI thread. It
      // relies on AppContext.mCurrentActivity being non-null.
      if (webserviceRetryCounter <= 0)
      {
         SIGNificantLog.w("checkForLastRetry = 0 => Show error");

         AppContext.mCurrentActivity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               handleError(WebServiceResult.Network_Generic_Error.toString(),
                     AppContext.mResources.getString(R.string.error_network));
            }
         });

         // On true the calling step returns at once without creating a task; the error appears
         // once the posted runnable runs.
         return true;
      }

      return false;
   }

   /**
    * Builds the intent for SOPCaptureSignature from the sign-task reply and starts it for a result
    * on the current activity.
    */
   private void captureSignature(GetSignTaskResult getSignTaskResult)
   {
      String backgroundImagePath = null;

      if (getSignTaskResult.hasDescription())
      {
         // Convert String backgroundImage (Base64 string) to bytes
         byte[] backgroundImageBytes = Base64.decode(getSignTaskResult.getSigningBackgroundImage());

         // The decoded background is written to a file, and only the returned path is passed on,
         // under the extra named background_image_bytes.
         backgroundImagePath = FileHandler
               .generateSignOnPhoneSigViewBackgroundImage(mToken, backgroundImageBytes);
      }

      Intent captureSignatureIntent = new Intent(
            AppContext.mCurrentActivity, SOPCaptureSignature.class);
      captureSignatureIntent.putExtra("token", mToken);
      captureSignatureIntent.putExtra("has_description",
            getSignTaskResult.hasDescription());
      // The customer goes as a Parcelable extra. If SOPCustomer did not implement Parcelable, the
      // cast would throw, and the caller's catch would report the generic error.
      captureSignatureIntent.putExtra("customer",
            (Parcelable) mCurrentCustomer);
      captureSignatureIntent.putExtra(
            "SigPositioning",
            getSignTaskResult.getSignaturePositioning());

      // we have a document
      if (getSignTaskResult.hasDescription())
      {
         captureSignatureIntent.putExtra(
               "background_image_bytes", backgroundImagePath);
         // The signing-area list is read as left, top, width, height, and right and bottom are
         // computed as left plus width and top plus height. Example: [100, 200, 300, 50] gives
         // left 100, top 200, right 400, bottom 250.
         captureSignatureIntent.putExtra(
               "signrectDoc_left",
               getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0));

         captureSignatureIntent.putExtra(
               "signrectDoc_top",
               getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1));
         captureSignatureIntent.putExtra(
               "signrectDoc_right",
               getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0)
                     + getSignTaskResult
                           .getSigningAreaInPixelsFromUpperLeft().get(2));

         captureSignatureIntent.putExtra(
               "signrectDoc_bottom",
               getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1)
                     + getSignTaskResult
                           .getSigningAreaInPixelsFromUpperLeft().get(3));

         captureSignatureIntent.putExtra("binding_xml",
               getSignTaskResult.getBindingXml());

         captureSignatureIntent.putExtra(
               "bio_encryp_certificat",
               getSignTaskResult.getBiometricEncryptionCertificate());

         captureSignatureIntent.putExtra("texts",
               getSignTaskResult.getTexts());

         captureSignatureIntent.putExtra("islicensed",
               getSignTaskResult.isLicensed());

         captureSignatureIntent.putExtra(
               "creation_ticks",
               getSignTaskResult.getCreationTicks());

         // the document area is optional, even with a description
         if (!getSignTaskResult.getDocumentAreaInPixelsFromUpperLeft()
               .isEmpty())
         {
            // Same left, top, width, height conversion as the signing area, applied to the
            // document area only when that list is not empty.
            captureSignatureIntent.putExtra(
                  "signareaDoc_left", getSignTaskResult
                        .getDocumentAreaInPixelsFromUpperLeft().get(0));

            captureSignatureIntent.putExtra("signareaDoc_top",
                  getSignTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(1));

            captureSignatureIntent.putExtra(
                  "signareaDoc_right",
                  getSignTaskResult.getDocumentAreaInPixelsFromUpperLeft()
                        .get(0)
                        + getSignTaskResult
                              .getDocumentAreaInPixelsFromUpperLeft().get(2));

            captureSignatureIntent.putExtra(
                  "signareaDoc_bottom",
                  getSignTaskResult.getDocumentAreaInPixelsFromUpperLeft()
                        .get(1)
                        + getSignTaskResult
                              .getDocumentAreaInPixelsFromUpperLeft().get(3));
         }
      }

      SIGNificantLog.i(DEBUG_TAG,
            "captureSignature, IsLicensed = " + getSignTaskResult.isLicensed());

      // Needs AppContext.mCurrentActivity to be non-null; the capture result comes back to that
      // activity under mActivityRequestCode.
      AppContext.mCurrentActivity.startActivityForResult(
            captureSignatureIntent, mActivityRequestCode);
   }

   /**
    * Returns V1 when no version has been parsed yet and stores that default; a later successful
    * get-version overwrites it.
    */
   public ServerVersion getServerVersion()
   {
      if (mServerVersion == null)
      {
         mServerVersion = ServerVersion.V1;
      }
      return mServerVersion;
   }

   /***************************************************************************
    * 
    * Not used
    * 
    **************************************************************************/

   @Override
   public void handleAddBioUserResult(AbstractWebServiceResult result)
   {
   }

   /**
    * The empty bodies satisfy ConfigChangeAwareAsyncTaskListener. Of its callbacks, only the
    * version, token-length, sign-task and mapping-logo ones act in this class.
    */
   @Override
   public void handleAddProfileResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleAsyncTaskResult(WebServiceResult result,
         WorkstepDocument workstepDocument)
   {
   }

   @Override
   public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result,
         int retryCount)
   {
   }

   @Override
   public void handleCancelTransactionCode_v1Result(
         WorkstepControllerResult result, String transactionId)
   {
   }

   @Override
   public void handleCreateWorkstepAsyncTaskResult(
         GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleDocumentUploadAsyncTaskResult(
         GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleDummyWebServiceConnectionResult(
         AbstractWebServiceResult result, DummyWebServiceConnectionAction action)
   {
   }

   @Override
   public void handleEnrollmentTaskResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleGetFileWithIdChunkAsyncTaskResult(
         GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleGetLicense_v1Result(AbstractWebServiceResult arg0)
   {
   }

   @Override
   public void handleGetPDFFileWithIdChunkAsyncTaskResult(
         GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleGetProfileInformationResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleGetServerConfigInfoResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleGetServerInformationResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleGetUserInformationResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleGetWorkstepInfoAsyncTaskResult(
         GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
   {
   }

   @Override
   public void handleLoadBulkloadingXMLAsyncTaskResult(String xml)
   {
   }

   @Override
   public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(
         AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(
         AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result)
   {
   }

   @Override
   public void handleSetSignTaskResultAsyncTaskResult(
         AbstractWebServiceResult result, int retryCount)
   {
   }

   @Override
   public void handleSignatureVerifyResult(AbstractWebServiceResult result)
   {
   }

   /**
    * Progress reports are ignored; the chain advances only on the result callbacks.
    */
   @Override
   public void handleTaskProgress(String name, int progress)
   {
   }

   @Override
   public void handleTemplateDownloadAsyncTaskResult(
         TemplateDownloadReturnType returnType)
   {
   }
}
