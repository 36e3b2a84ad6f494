package com.evberel.sdk;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.dialog.GenericSimpleDialog;

/**
 * This interface will hold all callback methods for application-level events (errors, licensing,
 * dialogs, SSL client certificates). A method that returns a boolean returns true when the
 * listener handled the event itself.
 */
public interface ApplicationEventListener {

    /**
     * Errors the SDK reports through onSDKError.
     */
    enum SDKError {
        ActivityNotFound,
        FileAlreadyExist,
        FileWriteError,
        OutOfMemoryError,
        SSLClientCertificateCannotBeLoaded,
        SSLClientCertificateWasDeniedByUser,
        SSLServerCertificateCannotBeLoaded,
        WorkstepListIsNull
    }

    boolean onSDKError(SDKError sdkError, Exception ex, String message);

    boolean onWebServiceResultError(WebServiceResult webServiceResult, WebServiceCall webServiceCall, Exception ex, String message);

    /**
     * @return a content identifier for the file to open, or null to open none
     */
    String onStartOpenFileIntent();

    boolean onShowDialog(GenericSimpleDialog.DialogType dialogType);

    boolean onDeviceNotAllowedToSign();

    /**
     * @return the alias of the KeyChain certificate to use for SSL connections, or null
     */
    String onPreselectClientCertificateFromKeyChainForSSLConnections();

    void onProductGotLicensed();

    boolean onProductFailedToBeLicensed(Exception ex);
}
