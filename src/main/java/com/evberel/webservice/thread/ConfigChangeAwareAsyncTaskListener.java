/*
 * Callback contract through which the tasks report results, with one method per kind of web
 * service call or download, plus a progress callback. The tasks call these methods from
 * onPostExecute, which AsyncTask runs on the main thread, and from onPostFinished. An implementer
 * must provide every method, even for calls it never starts. In the tasks shown, a result typed
 * AbstractWebServiceResult is either a parsed response or an ErrorInfo, so handlers must check
 * which kind they received.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public interface ConfigChangeAwareAsyncTaskListener
{
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument);

    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int retryCount);

    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int retryCount);

    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result);

    public void handleLoadMappingLogoAsyncTaskResult(byte[] mappingLogo);

    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount, boolean returnDescription,
        boolean isTokenValidRequest);

    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCount);

    /**
     * ConfigChangeAwareCancelTaskResultAsyncTask passes back, unchanged, the retryCount it was
     * constructed with, together with a CancelTaskResult or an ErrorInfo.
     */
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount);

    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result);

    public void handleEnrollmentTaskResult(AbstractWebServiceResult result);

    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleGetServerInformationResult(AbstractWebServiceResult result);

    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result);

    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result,
                                                      DummyWebServiceConnectionAction action);

    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnType);

    public void handleTaskProgress(String name, int progress);

    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

    public void handleSignatureVerifyResult(AbstractWebServiceResult result);

    public void handleGetLicense_v1Result(AbstractWebServiceResult result);

    /**
     * Receives a UserAddResult on success, or an ErrorInfo wrapping any exception caught in
     * ConfigChangeAwareBioUserAddTask.
     */
    public void handleAddBioUserResult(AbstractWebServiceResult result);

    /**
     * Receives an AddProfileResult or an ErrorInfo from ConfigChangeAwareAddProfileTask; the same
     * result can arrive again through that task's onPostFinished.
     */
    public void handleAddProfileResult(AbstractWebServiceResult result);

    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result);

    public void handleGetUserInformationResult(AbstractWebServiceResult result);

    public void handleGetProfileInformationResult(AbstractWebServiceResult result);

    public void handleLoadBulkloadingXMLAsyncTaskResult(String xml);

    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result);

    /**
     * Gets null, not an ErrorInfo, when the cancel call or its parsing throws. It gets a failed
     * result carrying an ErrorInfo when the task had no WebService. transactionId echoes the id
     * the task was built with.
     */
    void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionId);
}
