/*
 * Sends a cancel request for the task identified by a token, running on an executor. It reports a
 * CancelTaskResult, or an ErrorInfo on failure, to handleCancelTaskAsyncTaskResult together with
 * the retry count it was created with. start stamps the time and executes the task. doInBackground
 * calls the service and keeps the result in mResult; onPostExecute delivers it, and onPostFinished
 * delivers the stored copy again. The retry count is only carried from the constructor to the
 * callback and never changed here.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareCancelTaskResultAsyncTask
    extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService                 mWebService = null;
    private AbstractWebServiceResult   mResult     = null;

    private String                     mToken;
    /**
     * Passed back verbatim with every result; this task never increments or checks it.
     */
    private int                        mRetryCount;

    public ConfigChangeAwareCancelTaskResultAsyncTask(ConfigChangeAwareAsyncTaskListener listener,
        WebService webService,
        int retryCount, String token)
    {
        super(listener);

        this.mWebService = webService;
        this.mRetryCount = retryCount;
        this.mToken = token;
    }

    @Override
    public WebService getWebService()
    {
        return mWebService;
    }

    @Override
    @SuppressLint("NewApi")
    public void start(Executor executor)
    {
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(executor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        SoapObject response;
        try
        {
            if (SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V1)
            {
                response = mWebService.cancelTask_V1(mToken);
            }
            else
            {
                response = mWebService.cancelTask_V1(mToken);
            }
            mResult = new CancelTaskResult(response);
        }
        catch (Exception e)
        {
            // The catch covers network errors, a null web service and response parsing, so these
            // exceptions never escape doInBackground and mResult is non-null whenever it returns.
            mResult = new ErrorInfo(e, ConfigChangeAwareCancelTaskResultAsyncTask.class.getSimpleName());
        }
        return mResult;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {

        // When the listener has been removed, the result is only logged under the
        // SignOnPhoneOnline tag and is not delivered; it stays in mResult.
        if (mListener == null)
            SIGNificantLog.d("SignOnPhoneOnline",
                             "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute() for task " + mTaskID
                                 + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
            mListener.handleCancelTaskAsyncTaskResult(result, mRetryCount);
        }
    }

    @Override
    public void onPostFinished()
    {

        if (mListener == null)
            SIGNificantLog.d("SignOnPhoneOnline",
                             "ConfigChangeAwareCancelTaskResultAsyncTask, onPostFinished() for task " + mTaskID
                                 + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
            // Uses the stored mResult rather than an argument, so it delivers a real result only
            // once doInBackground has finished; before that the listener gets null.
            mListener.handleCancelTaskAsyncTaskResult(mResult, mRetryCount);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }

}
