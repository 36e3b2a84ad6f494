/*
 * Runs one user-add web service call with a user id, display name and active flag on an executor
 * and reports the outcome through handleAddBioUserResult. start records the start time and
 * executes the task. doInBackground stores either a UserAddResult or an ErrorInfo in mResult.
 * onPostExecute delivers the completed result, and onPostFinished delivers the stored one again.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareBioUserAddTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    private WebService                 mWebService = null;
    /**
     * Set on the background thread and kept after completion, so onPostFinished can deliver it
     * without repeating the call; it is null until doInBackground has run.
     */
    private AbstractWebServiceResult   mResult     = null;

    private String                     mBioUserId;
    private String                     mDisplayName;
    private boolean                    mActive;

    public ConfigChangeAwareBioUserAddTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService,
        String bioUserId,
        String displayName, boolean active)
    {
        super(listener);

        this.mWebService = webService;
        this.mBioUserId = bioUserId;
        this.mDisplayName = displayName;
        this.mActive = active;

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
        // Calendar.getInstance() gives the current time, so this stores wall-clock milliseconds at
        // launch, which getCallExecutionStartedInTimeMillis reads back.
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(executor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        SoapObject response;
        try
        {
            // Failures, including a null mWebService, surface as exceptions that the catch turns
            // into an ErrorInfo, so whenever onPostExecute runs it passes the listener a non-null
            // result.
            response = mWebService.user_Add_v1(mBioUserId, mDisplayName, mActive);
            mResult = new UserAddResult(response);
        }
        catch (Exception e)
        {
            mResult = new ErrorInfo(e, ConfigChangeAwareBioUserAddTask.class.getSimpleName());
        }
        return mResult;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // With no listener attached the result is only logged; it stays in mResult for a later
        // onPostFinished after setListener.
        if (mListener == null)
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + mTaskID
                    + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
            mListener.handleAddBioUserResult(result);
        }
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task " + mTaskID
                    + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
            mListener.handleAddBioUserResult(mResult);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }

}
