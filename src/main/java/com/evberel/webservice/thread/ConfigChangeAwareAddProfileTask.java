/*
 * Runs one profile-add web service call off the main thread and hands its outcome to the
 * listener's handleAddProfileResult. The constructor stores the user id, profile name and dynamic
 * flag. start stamps the start time and runs the task on the given executor. doInBackground makes
 * the call and keeps the result in mResult. onPostExecute hands that result over when the task
 * completes, and onPostFinished hands the same stored mResult over again whenever it is called.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareAddProfileTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    /**
     * Used by doInBackground and returned by getWebService; if it is null the call throws, and the
     * catch turns that into an ErrorInfo.
     */
    private WebService                 mWebService = null;
    /**
     * Written on the background thread by doInBackground and read later by onPostFinished; it
     * stays null until doInBackground finishes, so onPostFinished called before then passes null
     * to the listener.
     */
    private AbstractWebServiceResult   mResult     = null;

    private String                     mBioUserId;
    private String                     mProfileName;
    private boolean                    mIsProfileDynamic;

    public ConfigChangeAwareAddProfileTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService,
        String bioUserId,
        String profileName, boolean isProfileDynamic)
    {
        super(listener);

        this.mWebService = webService;
        this.mBioUserId = bioUserId;
        this.mProfileName = profileName;
        this.mIsProfileDynamic = isProfileDynamic;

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
        // Recorded before execution, so getCallExecutionStartedInTimeMillis reports when the call
        // was launched rather than when it finished.
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(executor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        SoapObject response;
        try
        {
                // Exceptions from the call or from building the result end in the catch, so
                // whenever this method returns, its result is non-null.
                response = mWebService.profile_Add_v1(mBioUserId, mProfileName, mIsProfileDynamic);
            mResult = new AddProfileResult(response);
        }
        catch (Exception e)
        {
            mResult = new ErrorInfo(e, ConfigChangeAwareAddProfileTask.class.getSimpleName());
        }
        return mResult;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // When removeListener has cleared the listener, the result is only logged here; it stays
        // in mResult, and onPostFinished can deliver it after setListener.
        if (mListener == null)
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + mTaskID
                                 + " skipped -- no mListener, Status: " + getStatus());
        else
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
            mListener.handleAddProfileResult(result);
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
            mListener.handleAddProfileResult(mResult);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }

}
