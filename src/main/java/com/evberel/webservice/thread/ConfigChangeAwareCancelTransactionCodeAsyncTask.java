/*
 * Cancels a transaction code on the server for the task's workstep and reports the parsed
 * WorkstepControllerResult, together with the transaction id, to
 * handleCancelTransactionCode_v1Result. doInBackground builds two XML strings, one from the
 * workstep document and one wrapping the transaction id, sends them with the workstep's
 * server-side id and parses the reply into mResult. Unlike the other tasks, its clone returns a
 * real copy built through the constructor and cloneBaseMembers. mWorkstepDocument from the base
 * class must be set before start.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareCancelTransactionCodeAsyncTask extends
    ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult>
{

    private static final String  TAG                     = ConfigChangeAwareCancelTransactionCodeAsyncTask.class.getSimpleName();

    private final int            SEND_CALL_WAIT_MILLIS   = 2500;

    private WebService           mWebService;
    private String               mTransactionId;
    private WorkstepControllerResult mResult;
    
    public ConfigChangeAwareCancelTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskListener listener,
                                               WebService webService,
                                               String transactionID)
    {
        super(listener);

        this.mWebService = webService;
        this.mTransactionId = transactionID;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult> clone()
    {
        // Passing the current listener to the constructor means the clone reports to the same
        // receiver; mResult is copied so that onPostFinished on the clone delivers what this task
        // already received.
        ConfigChangeAwareCancelTransactionCodeAsyncTask newTask = new ConfigChangeAwareCancelTransactionCodeAsyncTask(this.mListener, this.mWebService, this.mTransactionId);

        newTask.mResult = this.mResult;

        // Copies the task id, workstep ids, document, credentials flag and start time; without it
        // the clone would lack the workstep document that doInBackground reads.
        super.cloneBaseMembers(newTask);
        
        return newTask;
    }

    @Override
    public WebService getWebService()
    {
        return this.mWebService;
    }

    @Override
    public void start(Executor executor)
    {
        this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(executor);
    }

    @Override
    protected WorkstepControllerResult doInBackground(Void... params)
    {
        // A missing WebService yields a failed result carrying an ErrorInfo rather than null, so
        // the listener can tell this case apart from an exception below.
        if (mWebService == null)
        {
            WorkstepControllerResult result = new WorkstepControllerResult();
            mResult = result;
            
            result.mBaseResult = BaseResult.failed;
            result.mErrorInfo = new ErrorInfo("WebService_Generic_Error", "mWebService is null!");
            return mResult;
        }

        String result = null;

        try
        {
            // A null mWorkstepDocument throws here and ends in the catch, which leaves a null
            // result.
            final String serverSideId = this.mWorkstepDocument.getWorkstepIdOnServer();
            final String sendTransactionCodeConfiguration = new TransactionInformation(this.mWorkstepDocument).toXMLString();
            // For an id of abc the payload is
            // <CancelTransactionCodeConfiguration><TransactionId>abc</TransactionId></CancelTransactionCodeConfiguration>;
            // a null id is written as the text null.
            final String cancelTransactionCodeConfiguration = "<CancelTransactionCodeConfiguration>"
                    + "<TransactionId>" + mTransactionId + "</TransactionId>"
                    + "</CancelTransactionCodeConfiguration>";

            result = mWebService.cancelTransactionCode_v1(serverSideId, cancelTransactionCodeConfiguration, sendTransactionCodeConfiguration);
            mResult = WorkstepControllerResult.FromXmlString(result);
        }
        catch (Exception e)
        {
            // Any exception, whether from the document, the call or FromXmlString, leaves mResult
            // null, so the listener receives null rather than an ErrorInfo.
            mResult = null;
        }

        return mResult;
    }

    @Override
    protected void onPostExecute(WorkstepControllerResult result)
    {
        if (this.mListener == null)
            SIGNificantLog.d(TAG + ", for " + this.mWebService
                + ", onPostExecute() for task " + this.mTaskID
                + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d(TAG + ", for " + this.mWebService
                + ", onPostExecute");
            mListener.handleCancelTransactionCode_v1Result(result, mTransactionId);
        }
    }

    @Override
    public void onPostFinished()
    {
        if (this.mListener == null)
            SIGNificantLog.d(TAG + ", for " + this.mWebService
                + ", onPostExecute() for task " + this.mTaskID
                + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d(TAG + ", for " + this.mWebService
                + ", onPostExecute");
            // Passes the stored mResult, so a clone that carries a copied result can report it
            // without running the call again.
            mListener.handleCancelTransactionCode_v1Result(mResult, mTransactionId);
        }
    }

}
