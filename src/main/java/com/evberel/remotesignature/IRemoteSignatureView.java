package com.evberel.remotesignature;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * A view for the remote signature process.
 */
public interface IRemoteSignatureView {
    /**
     * Called when the displayed values should be updated.
     */
    void onUpdateValues();

    /**
     * Called to represent that the web service is not running.
     */
    void onWebserviceNotRunningRepresentation();

    /**
     * Called to represent that the web service is running.
     */
    void onWebserviceRunningRepresentation();

    /**
     * Called to show an error.
     *
     * @param error        the error information.
     * @param document     the workstep document.
     * @param webservice   the web service call the error belongs to.
     */
    void showErrorMessage(ErrorInfo error, WorkstepDocument document, WebServiceCall webservice);
}
