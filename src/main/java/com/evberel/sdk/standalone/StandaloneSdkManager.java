package com.evberel.sdk.standalone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.licensing.Challenge;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.signature.SignatureCryptographicDataCertificate;
import com.evberel.picture.PictureRectangle;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.WorkstepStatus;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.TrustManager;

/**
 * A reference to this sharedInstance is needed to get access to every
 * function offered from the Standalone SDK
 */
public class StandaloneSdkManager implements StandaloneDocumentEventListener, ApplicationEventListener {
    /**
     * Most methods of this facade act only when AppContext reports the standalone app. Otherwise
     * they do nothing, or return false or null. The methods without that check say so where they
     * appear.
     */
    private static final String DEBUG_TAG = "StandaloneSDKManager";

    //########################################################
    //#region STATIC MEMBERS
    //########################################################

    /**
     * static reference to the shared instance
     */
    private static StandaloneSdkManager mSharedInstance = null;

    //#endregion


    //########################################################
    //#region MEMBERS
    //########################################################

    /**
     * reference to the StandaloneDocumentEventListener object to forward
     * document-related events to
     */
    public StandaloneDocumentEventListener mDocumentEventListener = null;

    /**
     * when this member gets set while starting an adhoc-document signing
     * process, the mCertificateResourceId and mCertificatePassword
     * from that instance will be used to sign the document
     */
    private SignatureCryptographicDataCertificate mCustomSigningCertificate = null;

    //#endregion


    //########################################################
    //#region CONSTRUCTOR
    //########################################################

    /**
     * private constructor for singleton implementation
     */
    private StandaloneSdkManager() {

    }

    /**
     * getter function for the shared instance of this class
     *
     * @return singleton instance of this class
     */
    public static StandaloneSdkManager sharedInstance()
    {
        // Created lazily on the first call and reused afterwards. The constructor is private, so
        // this is the only way to get an instance.
        if (mSharedInstance == null)
        {
            mSharedInstance = new StandaloneSdkManager();
        }
        return mSharedInstance;
    }

    //#endregion

    //########################################################
    //#region EVENT-RELATED FUNCTIONS
    //########################################################

    //-------------------------------------------------------
    //## object setter functions
    //-------------------------------------------------------

    /**
     * method to register an object that implements the
     * {@link StandaloneDocumentEventListener} interface to this singleton
     * this newly registered implementation will receive events afterwards
     *
     * @param listener object that implements the StandaloneDocumentEventListener interface
     */
    public void setDocumentEventListener(StandaloneDocumentEventListener listener)
    {
        // Registering this manager as its own document listener is ignored. Every document event
        // below forwards to mDocumentEventListener, so storing this would make each of those
        // methods call itself until the stack overflows. Passing null is accepted and clears the
        // listener, so document events then return their defaults.
        if (listener != this)
            mDocumentEventListener = listener;
    }

    /**
     * method to register an object that implements the
     * {@link ApplicationEventListener} interface to this singleton
     * this newly registered implementation will receive events afterwards
     *
     * @param listener object that implements the ApplicationEventListener interface
     */
    public void setApplicationEventListener(final ApplicationEventListener listener)
    {
        // This manager is not handed on as the application listener. Its own
        // ApplicationEventListener methods pass their calls back to SdkManager, so registering it
        // there would route events in a circle. Any other listener, including null, goes straight
        // to SdkManager.
        if (listener != this)
            SdkManager.sharedInstance().setApplicationEventListener(listener);
    }

    //#endregion

    //########################################################
    //#region METHODS
    //########################################################

    /**
     * method for starting the SIGNificant SDK by starting the main activity
     *
     * @param context application context to be used for starting the Activity
     */
    public static void startSIGNificantActivity(Context context)
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "startSIGNificantActivity called");

            SdkManager.startSIGNificantActivity(context);
        }
    }

    //--------------------------------------------------------------------------
    //--- FUNCTIONS TO CREATE WORKSTEPS FROM EXTERNALLY ADDED DOCUMENTS
    //--------------------------------------------------------------------------

    /**
     * method for creating a workstep from a PDF file
     *
     * @param pdfFilePath   path to a PDF file
     * @param workstepTitle title of the workstep to be created
     */
    public void createAdhocWorkstep(String pdfFilePath, String workstepTitle)
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep called, path: " + pdfFilePath);

            // No extras are passed, so the workstep is created with standard settings only.
            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfFilePath, workstepTitle, null);
        }
    }

    /**
     * method for creating a workstep from a PDF file
     * with some predefined signing placeholders
     *
     * @param pdfFilePath           path to a PDF file
     * @param predefinedSignRectsIn a list PredefinedSignRect objects with a predefined position within the file
     */
    public void createAdhocWorkstep(String pdfFilePath, ArrayList<PredefinedSignRect> predefinedSignRectsIn)
    {
        // Unlike the title overload, this one runs without the standalone-app check. It always
        // passes a null title. The placeholders travel in the extras under the key
        // "predefinedSignRects". Callers of the three-argument overload can pass the same key to
        // combine placeholders with a title.
        SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep called, path: " + pdfFilePath);

        Bundle extras = new Bundle();
        extras.putParcelableArrayList("predefinedSignRects", predefinedSignRectsIn);

        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfFilePath, null, extras);
    }

    /**
     * method for creating a workstep from a PDF file with some advanced settings
     *
     * @param pdfFilePath   path to a PDF file
     * @param workstepTitle title of the workstep to be created
     * @param extras        Bundle object to set non standard parameters
     */
    public void createAdhocWorkstep(String pdfFilePath, String workstepTitle, Bundle extras)
    {
        // No standalone-app check here. The extras Bundle is handed on as given and may be null,
        // which matches the two-argument title overload.
        SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep 2 called, path: " + pdfFilePath);

        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfFilePath, workstepTitle, extras);
    }


    //--------------------------------------------------------------------------
    //--- METHODS TO GET THE CONTENT OF AN ALREADY LOADED DOCUMENT
    //--------------------------------------------------------------------------

    /**
     * method for getting all workstep IDs a specific document has
     *
     * @return a list of all workstep IDs that are part of the currently loaded
     * workstep docuement
     */
    public ArrayList<String> getWorkstepIds()
    {
        // Returns null rather than an empty list outside the standalone app, so callers must check
        // for null.
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().getWorkstepIds();
        }

        return null;
    }


    //--------------------------------------------------------------------------
    //--- METHODS TO CONTROL THE UI
    //--------------------------------------------------------------------------

    /**
     * method to show the tasklist
     */
    public void showTasklist()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().showTasklist();
        }
    }

    /**
     * method for showing the thumbnail list of the currently loaded document
     */
    public void showThumbnailList()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().showThumbnailList();
        }
    }

    /**
     * method to lock the document that is currently shown
     */
    public void lockDocument()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().lockDocument();
        }
    }

    /**
     * method to start a pattern lock prompt
     * the document will only be unlocked if the user entered the correct pattern
     */
    public void tryUnlockDocument()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().tryUnlockDocument();
        }
    }

    /**
     * function to determine whether current document is locked
     *
     * @return a boolean specifying whether a document currently is locked
     */
    public boolean isDocumentLocked()
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().isDocumentLocked();
        }

        return false;
    }

    /**
     * function to determine whether a lock pattern is currently saved
     *
     * @return a boolean specifying whether a lock pattern is saved
     */
    public boolean isPatternSaved()
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().isPatternSaved();
        }

        return false;
    }

    /**
     * method to open the file explorer from this sdk
     */
    public void openFileExplorer()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().openFileExplorer();
        }
    }

    /**
     * function to get the information about whether this app instance already
     * has a valid license
     *
     * @return a boolean specifying whether a valid license is available
     */
    public boolean isLicensed()
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "isLicensed called");

            return LicenseHandler.isLicensed();
        }

        return false;
    }

    /**
     * method for setting a new license to this app instance
     *
     * @param newLicense the ProductLicense as XML string
     * @return a boolean specifying whether the operation was successful or not
     */
    public boolean setLicensed(final String newLicense)
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "setLicensed called");

            try
            {
                // Success is judged by re-reading the license state, not by whether processing
                // threw. A license that parses and is processed but does not leave the app
                // licensed still returns false. Any exception from parsing or processing,
                // including one from a null or malformed XML string, also returns false.
                LicenseHandler.processLicenseFromIntent(ProductLicense.FromXmlString(newLicense));

                return isLicensed();
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * method to trigger a getLicense_v1 function call
     *
     * @param licenseServerURL URL of the web service to retrieve the license from
     * @param username         name of the user to be registered with the new retrieved license
     * @param pwHash           hashed value of the password for the given user
     */
    public void retrieveLicenseFromServer(final String licenseServerURL, final String username, final String pwHash)
    {
        // This runs even outside the standalone app. The log line includes the server URL and user
        // name but not the password hash.
        SIGNificantLog.d(DEBUG_TAG, "retrieveLicenseFromServer called, licenseServerUrl: " + licenseServerURL + ", userName: " + username);

        LicenseHandler.getLicense_v1(licenseServerURL, username, pwHash);
    }

    /**
     * method to handle the export of the loaded workstep document
     * into the default folder
     *
     * @param workstepDocumentId           id of a workstep document to be exported
     * @param overrideExistingFile parameter to define what to do in case the file already exists
     */
    public void exportDocument2Disk(final String workstepDocumentId, final EvberelBoolean overrideExistingFile)
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + workstepDocumentId + ", overrideExistingFile: " + overrideExistingFile);

            // A null path is passed on purpose. Per this method's contract, it selects the default
            // export folder instead of a caller-chosen one.
            String localPathToSaveDocument = null;
            WorkstepDocumentHandler.saveDocument(workstepDocumentId, localPathToSaveDocument, overrideExistingFile);
        }
    }

    /**
     * method to handle the export of the loaded workstep document
     *
     * @param workstepDocumentId           id of a workstep document to be exported
     * @param targetPath                   path to save the file into
     * @param overrideExistingFile parameter to define what to do in case the file already exists
     */
    public void exportDocument2Disk(final String workstepDocumentId, final String targetPath, final EvberelBoolean overrideExistingFile)
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + workstepDocumentId + ", path: " + targetPath + ", overrideExistingFile: " + overrideExistingFile);

            WorkstepDocumentHandler.saveDocument(workstepDocumentId, targetPath, overrideExistingFile);
        }
    }

    /**
     * method for clearing all inserted recent documents
     */
    public void clearRecentDocuments()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().clearRecentDocuments();
        }
    }

    /**
     * method to open the import help
     */
    public void openImportHelp()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().openImportHelp();
        }
    }

    /**
     * method to remove a given workstep document ID from the list
     *
     * @param workstepDocumentId ID of the WorkstepDocument that is desired to be removed
     *                           from the list
     * @param deleteFile         boolean value to define whether the actual file should get deleted as well or not
     */
    public void removeWorkstepDocumentFromListAndFile(final String workstepDocumentId, final boolean deleteFile)
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().removeWorkstepDocumentFromListAndFile(workstepDocumentId, deleteFile);
        }
    }

    /**
     * method to finish the current form filling mode
     *
     * @param exitForever define whether the form filling process
     *                    should be stopped forever or shown again on next loading
     * @return boolean value defining whether there was a
     * sign rectangle that was marked as signed or not
     */
    public boolean endFormFillingMode(final boolean exitForever)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().endFormFillingMode(exitForever);
        }

        return false;
    }

    /**
     * getter function for additional http header properties
     *
     * @return list of custom http header properties previously set by {@link #setRequestHeaderProperties}
     */
    public HashMap<String, String> getRequestHeaderProperties() {
        // The header getter and setter both skip the standalone-app check and delegate directly to
        // SdkManager.
        return SdkManager.sharedInstance().getRequestHeaderProperties();
    }

    /**
     * setter function for additional http header properties
     * property map has <property name, property value> list
     *
     * @param requestHeaderProperties list of header properties to apply to each call to the document-service
     */
    public void setRequestHeaderProperties(final HashMap<String, String> requestHeaderProperties) {
        SdkManager.sharedInstance().setRequestHeaderProperties(requestHeaderProperties);
    }

    /**
     * getter function to get the name of the current SIGNificant version
     *
     * @return the app version name
     */
    public static String getAppVersion()
    {
        if (AppContext.isStandaloneApp())
        {
            // SdkManager's shared instance is obtained before the static version getter is read,
            // and its return value is not used. getAppBuildDate below does not make this call.
            SdkManager.sharedInstance();
            return SdkManager.getAppVersion();
        }

        return null;

    }

    /**
     * getter function to get the build-date of the current SIGNificant version
     *
     * @return the apps build-date
     */
    public static String getAppBuildDate()
    {
        if (AppContext.isStandaloneApp())
        {
            SIGNificantLog.d(DEBUG_TAG, "getAppBuildDate called");

            return SdkManager.getAppBuildDate();
        }

        return null;
    }

    /**
     * method to close the workstep document which is currently loaded
     */
    public void closeCurrentDocument()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().closeCurrentDocument();
        }
    }

    /**
     * method to open a document using a PDF viewer located on this device
     *
     * @param className specifies which viewer should be used to display the document
     */
    public void openDocumentWith(String className)
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().openDocumentWith(className);
        }
    }

    /**
     * method to open a document using a specific PDF viewer located on this device
     *
     * @param targetPackageName specifies which viewer should be used to display the document
     */
    public void viewDocumentIn(String targetPackageName)
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().viewDocumentIn(targetPackageName);
        }
    }

    /**
     * method to open the text annotation
     */
    public void openTextAnnotation()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().openTextAnnotation();
        }
    }

    /**
     * method to set custom http request parameters like a client ID or a session ID
     *
     * @param customHttpRequestParam hashmap with key-value pairs to set custom request parameter like clientID
     */
    public void setCustomQueryParams(HashMap<String, String> customHttpRequestParam)
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().setCustomQueryParams(customHttpRequestParam);
        }
    }

    /**
     * method to show a news overview
     */
    public void showChangeLog()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().showChangeLog();
        }
    }

    /**
     * method to directly trigger an intent to show the
     * signature capture dialog if possible
     */
    public void prepareCaptureSignature()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().prepareCaptureSignature();
        }
    }

    /**
     * method to handle the send-document function
     *
     * @param pdfIntentData data used for sending the document
     */
    public void sendDocument(String pdfIntentData)
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().sendDocument(pdfIntentData);
        }
    }

    /**
     * method to send a feedback
     */
    public void sendFeedbackURLIntent()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().sendFeedbackURLIntent();
        }
    }

    /**
     * method to send an issue report
     */
    public void sendIssueReport()
    {
        if (AppContext.isStandaloneApp())
        {
            SdkManager.sharedInstance().sendIssueReport();
        }
    }

    /**
     * method to set a custom certificate to be used to sign a document
     *
     * @param certificateResourceId id of the p12-certificate to be used
     * @param certificatePassword   password to decrypt the custom certificate
     */
    public void setCustomSigningCertificate(int certificateResourceId, String certificatePassword)
    {
        SIGNificantLog.d(DEBUG_TAG, "setCustomSigningCertificate called, resourceId: " + certificateResourceId);

        // The certificate is kept only when the resource id is positive and a password is given.
        // Otherwise any earlier certificate is cleared. Calling with 0 or a null password
        // therefore resets signing to use no custom certificate. An empty password string still
        // counts as given.
        if ((certificateResourceId > 0) && (certificatePassword != null))
        {
            mCustomSigningCertificate = new SignatureCryptographicDataCertificate();
            mCustomSigningCertificate.mCertificateResourceId = certificateResourceId;
            mCustomSigningCertificate.mCertificatePassword = certificatePassword;
        }
        else
        {
            // A null value here means no custom certificate is set. getCustomSigningCertificate
            // then returns null.
            mCustomSigningCertificate = null;
        }
    }

    /**
     * getter function to access the currently defined custom certificate
     *
     * @return an instance of SignatureCryptographicDataCertificate including
     * data of the password-protected certificate
     */
    public SignatureCryptographicDataCertificate getCustomSigningCertificate()
    {
        SIGNificantLog.d(DEBUG_TAG, "getCustomSigningCertificate called");

        return mCustomSigningCertificate;
    }


    //--------------------------------------------------------------------------
    //--- METHODS TO CONTROL VIDEO SCREEN FUNCTIONALITY
    //--------------------------------------------------------------------------

    /**
     * method to handle reception and parsing of a kiosk file
     * these kiosk files are used as data sets for advertisement mode screens
     *
     * @param kioskFile file containing all content of the advertisement screens
     * @return whether the parsing and arrangement of the screen data was successful
     */
    public boolean getAdvertisementScreensFromFile(File kioskFile)
    {
        // The kiosk and advertisement methods in this region run without the standalone-app check.
        // They pass any ArgumentNullException from the handler on to the caller.
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);

        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    /**
     * method to start the advertisement mode as an activity
     *
     * @throws ArgumentNullException if no advertisement screens exist until now
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException
    {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");

        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    /**
     * method to start the advertisement mode as a dialog
     *
     * @throws ArgumentNullException if no advertisement screens exist until now
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException
    {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");

        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    /**
     * method to end the advertisement mode activity
     */
    public void endAdvertisementModeActivity()
    {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");

        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    /**
     * method to end the advertisement mode dialog
     */
    public void endAdvertisementModeDialog()
    {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");

        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    //--------------------------------------------------------------------------
    //--- MISC FUNCTIONS
    //--------------------------------------------------------------------------

    /**
     * getter function for an ID of this user on this device
     *
     * @return a string representation of the user ID
     */
    public String getClientId()
    {
        // Runs without the standalone-app check, as does the licensing challenge getter below.
        SIGNificantLog.d(DEBUG_TAG, "getClientId called");

        return DeviceUuidFactory.getUserIdAsString();
    }

    /**
     * getter function for the challenge that has to be used
     * for a license retrieval
     *
     * @return the challenge-value generated in this application
     */
    public String getChallengeForLicensing()
    {
        SIGNificantLog.d(DEBUG_TAG, "getChallengeForLicensing called");

        return Challenge.getChallengeAsString();
    }

    /**
     * getter function for the current state of a given workstep ID
     *
     * @param workstepID ID of a workstep to be checked
     * @return an object of type WorkstepStatus containing all relevant information
     * about the workstep
     * @throws IllegalArgumentException if no workstep ID or a wrong workstep ID was used
     */
    public WorkstepStatus getCurrentWorkstepStateForWorkstep(String workstepID) throws IllegalArgumentException
    {
        SIGNificantLog.d(DEBUG_TAG, "getCurrentWorkstepStateForWorkstep called, workstepId: " + workstepID);

        // A new status object is built on every call, so it reflects the moment of the call. An
        // invalid or missing id surfaces as the IllegalArgumentException thrown while constructing
        // it.
        return new WorkstepStatus(workstepID);
    }

    //#endregion


    //########################################################
    //#region NAVIGATION DRAWER HEADER FUNCTIONS
    //########################################################

    /**
     * method to get the NavigationDrawerTopBarSetupListener-object
     * for a given mode
     *
     * @param requestedNavDrawerMode mode the NavigationDrawerTopBarSetupListener
     *                               object should be returned
     * @return the NavigationDrawerTopBarSetupListener registered to handle the given mode
     */
    public NavigationDrawerTopBarSetupListener getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes requestedNavDrawerMode)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(requestedNavDrawerMode);
        }

        return null;
    }

    /**
     * method to set a new NavigationDrawerTopBarSetupListener to this SDK
     * (not possible for the TemplateList and SyncStateList modes)
     *
     * @param requestedNavDrawerMode mode the NavigationDrawerTopBarSetupListener
     *                               which should be changed
     * @param newTopBarManipulator   the object to be used to manipulate the top bar
     *                               when the specified mode gets active
     * @return a boolean specifying whether a new NavigationDrawerTopBarSetupListener
     * could get set to the requested mode
     */
    public boolean setNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes requestedNavDrawerMode, NavigationDrawerTopBarSetupListener newTopBarManipulator)
    {
        if (AppContext.isStandaloneApp())
        {
            // These two modes are refused here before SdkManager is asked, so their top bar
            // listener can never be replaced through this method.
            if ((requestedNavDrawerMode == NavigationDrawerModes.TemplateList) ||
                    (requestedNavDrawerMode == NavigationDrawerModes.SyncStateList))
            {
                return false;
            }
            else
            {
                return SdkManager.sharedInstance().setNavigationDrawerTopBarSetupListenerForMode(requestedNavDrawerMode, newTopBarManipulator);
            }
        }

        return false;
    }

    //#endregion


    //########################################################
    //#region TASKLIST FUNCTIONS
    //########################################################

    /**
     * method to change a folders state of being expanded or hidden inside
     * the ui in the Tasklist
     *
     * @param newIsExpandedState define whether a folder should
     *                           be changed into a collapsed or not
     * @param flatListPosition   position of the folder that should get changed
     * @return a boolean specifying whether the folder state has changed or not
     */
    public boolean changeFolderExpandState(boolean newIsExpandedState, int flatListPosition)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().changeFolderExpandState(newIsExpandedState, flatListPosition);
        }

        return false;
    }

    /**
     * method to change all folders state of being expanded or hidden inside
     * the ui in the Tasklist
     *
     * @param newIsExpandedState define whether all folders should be changed to expand or not
     * @return a boolean specifying whether the folder state has changed or not
     */
    public boolean changeAllFolderExpandStates(boolean newIsExpandedState)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().changeAllFolderExpandStates(newIsExpandedState);
        }

        return false;
    }

    //#endregion


    //########################################################
    //#region TASK-HANDLING FUNCTIONS
    //########################################################

    /**
     * method to start a task / triggered from the external app
     * in case no task-definition matches, an adhoc task gets created
     * from a matching adhoc rectangle if allowed
     *
     * @param taskId the click identifier that refers to any rectangle
     *               which is part of the current loaded workstep document
     */
    public void startTask(String taskId)
    {
        // The task is looked up in a fixed order: defined tasks first, then adhoc signature
        // rectangles, then adhoc picture rectangles. The first match wins. The call does nothing,
        // with no error, when no document image is shown, the id is null or empty, no workstep
        // document is loaded, or the document reports no tasks. The adhoc fallbacks are also never
        // tried unless hasTasksAvailable() is true.
        SIGNificantLog.d(DEBUG_TAG, "startTask called, taskId: " + taskId);

        if (AppContext.mCurrentDocumentImage != null)
        {
            if (!TextUtils.isEmpty(taskId))
            {
                if (WorkstepDocumentHandler.mWorkstepDocument != null)
                {
                    if (WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable())
                    {
                        Task matchedTask;

                        // A null result means the document defines no task with this id, which
                        // triggers the adhoc fallbacks below.
                        matchedTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(taskId);

                        //in case no task-definition was found but signatures ADHOC-signing is allowed try to create a Task object based
                        //on the given signature rectangle
                        if (matchedTask == null)
                        {
                            // The adhoc signature fallback runs only when its preference is on. If
                            // the user never set it, the default comes from the boolean resource.
                            // Rectangles are compared by mId. Null entries and non-adhoc
                            // rectangles are skipped, and the first rectangle with an equal id
                            // becomes the task.
                            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                                    AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks)))
                            {
                                if ((WorkstepDocumentHandler.mWorkstepDocument.mRects != null) && !WorkstepDocumentHandler.mWorkstepDocument.mRects.isEmpty())
                                {
                                    for (SignatureRectangle tmpRect : WorkstepDocumentHandler.mWorkstepDocument.mRects)
                                    {
                                        if (tmpRect != null)
                                        {
                                            if (tmpRect.isSignatureAdhoc())
                                            {
                                                if (taskId.equals(tmpRect.mId))
                                                {
                                                    matchedTask = new Task(tmpRect);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //in case no task-definition was found but pictures ADHOC-signing is allowed try to create a Task object based
                        //on the given picture rectangle
                        if (matchedTask == null)
                        {
                            // The picture fallback is tried only if no defined task and no adhoc
                            // signature rectangle matched. So a signature rectangle and a picture
                            // rectangle sharing the same id always resolve to the signature
                            // rectangle. It has its own preference and resource default, separate
                            // from the signature one.
                            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                                    AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks)))
                            {
                                if ((WorkstepDocumentHandler.mWorkstepDocument.mPictureRects != null) && !WorkstepDocumentHandler.mWorkstepDocument.mPictureRects.isEmpty())
                                {
                                    for (PictureRectangle tmpRect : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects)
                                    {
                                        if (tmpRect != null)
                                        {
                                            if (tmpRect.isPictureAdhoc())
                                            {
                                                if (taskId.equals(tmpRect.mId))
                                                {
                                                    matchedTask = new Task(tmpRect);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // If nothing matched, the click is dropped without any event or error.
                        if (matchedTask != null)
                        {
                            AppContext.mCurrentDocumentImage.taskClicked(matchedTask, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * method to set a custom TrustManager to the sdk
     *
     * @param customX509TrustManager a class that implements the TrustManager interface
     */
    public void setCustomTrustManager(TrustManager customX509TrustManager)
    {
        // Set on SdkManager without the standalone-app check, so it applies in any app context.
        SdkManager.sharedInstance().setCustomTrustManager(customX509TrustManager);
    }

    //#endregion


    //########################################################
    //#region EVENT-WRAPPER FUNCTIONS (from main implementation to StandaloneSdkManager object & StandaloneDocumentEventListener)
    //########################################################

    @Override
    public boolean onSDKError(SDKError error, Exception e, String functionParameter)
    {
        // All application-event wrappers in this region forward to SdkManager only inside the
        // standalone app. Elsewhere they return false, or null for onStartOpenFileIntent, meaning
        // the event was not handled.
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().onSDKError(error, e, functionParameter);
        }
        return false;
    }

    @Override
    public boolean onWebServiceResultError(WebServiceResult result, WebServiceCall webServiceCall, Exception e, String url)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().onWebServiceResultError(result, webServiceCall, e, url);
        }
        return false;
    }

    @Override
    public String onStartOpenFileIntent()
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().onStartOpenFileIntent();
        }
        return null;
    }

    @Override
    public boolean onShowDialog(GenericSimpleDialog.DialogType id)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().onShowDialog(id);
        }
        return false;
    }

    @Override
    public boolean onDeviceNotAllowedToSign()
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().onDeviceNotAllowedToSign();
        }
        return false;
    }

    /**
     * function to undo the last action on a workstep document
     * without forcing the reloading of the changed workstepdocument
     *
     * @return a boolean specifying whether the undoing was successful
     */
    public boolean undoLastAction()
    {
        // Convenience overload: undoes without forcing the document to reload.
        return undoLastAction(false);
    }

    /**
     * function to undo the last action on a workstep document
     * and specifying whether a reloading of the changed workstepdocument
     * should be forced
     *
     * @param forceReloadingOfDocument a boolean specifying whether to force a reloading of the active workstep document after the undoing was done
     * @return a boolean specifying whether the undoing was successful
     */
    public boolean undoLastAction(boolean forceReloadingOfDocument)
    {
        if (AppContext.isStandaloneApp())
        {
            return SdkManager.sharedInstance().undoLastAction(forceReloadingOfDocument);
        }

        return false;
    }

    /**
     * method to open a workstep document of a given workstep ID
     * in case a document with the given workstepId was found
     * this workstep document will be set as the current one and loaded to screen
     *
     * @param workstepId id of a workstep to be opened
     * @return whether a workstep document to open was found
     */
    public boolean openWorkstep(String workstepId)
    {
        // Returns false both outside the standalone app and when no document has the given id. In
        // either case the current document is left unchanged.
        boolean foundWorkstepDocument = false;

        if (AppContext.isStandaloneApp())
        {
            WorkstepDocument wsDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);

            if (wsDocument != null)
            {
                foundWorkstepDocument = true;

                // The document must become the current one before loading. The load call below
                // takes no document argument and works on whatever mWorkstepDocument holds.
                WorkstepDocumentHandler.mWorkstepDocument = wsDocument;

                WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
            }
        }

        return foundWorkstepDocument;
    }

    /**
     * Forwarded without the standalone-app check, unlike the other application events above.
     */
    @Override
    public void onProductGotLicensed()
    {
        SdkManager.sharedInstance().onProductGotLicensed();
    }

    /**
     * Also forwarded unconditionally. The return value comes straight from SdkManager.
     */
    @Override
    public boolean onProductFailedToBeLicensed(Exception e)
    {
        return SdkManager.sharedInstance().onProductFailedToBeLicensed(e);
    }

    @Override
    public String onPreselectClientCertificateFromKeyChainForSSLConnections()
    {
        // Always returns null, so no client certificate is preselected from the key chain for SSL
        // connections.
        return null;
    }

    @Override
    public boolean onDocumentInitiallyLoadedToScreen(String fileName)
    {
        // Every document event below forwards to the registered listener when one is set. With no
        // listener it returns false, or does nothing for the task events.
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onDocumentInitiallyLoadedToScreen(fileName);
        }

        return false;
    }

    @Override
    public boolean onDocumentLoadedToScreen(String fileName, boolean wasInitiallyLoaded)
    {
        // The initial-load event is raised before the general one, and its return value is
        // discarded. The caller only ever gets the result of onDocumentLoadedToScreen. A listener
        // therefore sees two calls for the first load of a document.
        if (wasInitiallyLoaded)
        {
            onDocumentInitiallyLoadedToScreen(fileName);
        }

        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onDocumentLoadedToScreen(fileName, wasInitiallyLoaded);
        }

        return false;
    }

    @Override
    public boolean onSendDocument(Intent sendDocumentIntentFilled)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onSendDocument(sendDocumentIntentFilled);
        }

        return false;
    }

    @Override
    public boolean onSaveDocument()
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onSaveDocument();
        }

        return false;
    }

    @Override
    public boolean onCloseDocument()
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onCloseDocument();
        }

        return false;
    }

    @Override
    public boolean onOpenDocumentWith(Intent sendDocumentIntentFilled)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onOpenDocumentWith(sendDocumentIntentFilled);
        }

        return false;
    }

    @Override
    public boolean onViewDocumentIn(Intent openDocumentInIntentFilled)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onViewDocumentIn(openDocumentInIntentFilled);
        }

        return false;
    }

    @Override
    public boolean onWorkstepDocumentCreated(final String currentWorkStepPath)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onWorkstepDocumentCreated(currentWorkStepPath);
        }

        return false;
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(String fileName, File fileFile)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onWorkstepDocumentSaved2Disk(fileName, fileFile);
        }

        return false;
    }

    @Override
    public EvberelBoolean onCaptureSignature(String workstepId, String signatureRectangleId)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onCaptureSignature(workstepId, signatureRectangleId);
        }

        // Without a listener this returns EvberelBoolean.Default rather than a yes/no value. The
        // SDK's own default behaviour therefore decides.
        return EvberelBoolean.Default;
    }

    @Override
    public boolean onCaptureSignatureResult(String workstepId, String signatureRectangleId, int captureResult)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onCaptureSignatureResult(workstepId, signatureRectangleId, captureResult);
        }

        return false;
    }

    @Override
    public boolean onWorkstepUndone(String workstepId)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onWorkstepUndone(workstepId);
        }

        return false;
    }

    @Override
    public boolean onFinishDocument(String workstepId)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onFinishDocument(workstepId);
        }

        return false;
    }

    @Override
    public boolean onRejectDocument(String workstepId)
    {
        if (mDocumentEventListener != null)
        {
            return mDocumentEventListener.onRejectDocument(workstepId);
        }

        return false;
    }

    @Override
    public void onWillStartTask(Task accomplishableTask)
    {
        if (mDocumentEventListener != null)
        {
            if (accomplishableTask != null)
            {
                // Tasks are only forwarded when both a listener and a task exist. The listener
                // gets the object from getDeepCopy, not the task instance the SDK keeps using.
                mDocumentEventListener.onWillStartTask(accomplishableTask.getDeepCopy());
            }
        }
    }

    @Override
    public void didFinishTask(Task receivedTask)
    {
        if (mDocumentEventListener != null)
        {
            if (receivedTask != null)
            {
                // Same rule as onWillStartTask: a null task is never forwarded, and the listener
                // receives the getDeepCopy result.
                mDocumentEventListener.didFinishTask(receivedTask.getDeepCopy());
            }
        }
    }

    //#endregion
}
