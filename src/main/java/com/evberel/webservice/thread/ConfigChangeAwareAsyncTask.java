/*
 * Base for the web service tasks, holding the listener that receives results, data identifying the
 * call and its workstep, a credentials flag and the call start time. Subclasses set the start time
 * in start, make the call in doInBackground and report through the listener. removeListener and
 * setListener let the receiver be detached or swapped while the task runs. cloneBaseMembers copies
 * the shared fields into a new task.
 */
package com.evberel.webservice.thread;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;

import java.util.concurrent.Executor;

/**
 * Providing base functionality for Asynchronous Task functionality. This class extends AsyncTask
 */
public abstract class ConfigChangeAwareAsyncTask<Params, Progress, Result>
    extends AsyncTask<Params, Progress, Result>
{

    public String                           mTaskID;

    public WorkstepDocument                 mWorkstepDocument;

    /**
     * Null after removeListener; the subclasses check it before each callback and only log when it
     * is null.
     */
    protected ConfigChangeAwareAsyncTaskListener
                                            mListener                        = null;

    public WebServiceCall                   mLastWebServiceCall;
    public String                           mWorkstepId;
    public String                           mSyncStateId;

    private boolean                         mWaitingForCredentials           = false;

    /**
     * Zero until a subclass's start stores the current wall-clock time in milliseconds.
     */
    protected long                          mCallExecutionStartedTimeMillis;

    public ConfigChangeAwareAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
    {
        super();

        this.setListener(listener);

        // Tags network traffic on the thread that constructs the task with tag 1, not on the
        // background thread that later runs doInBackground.
        TrafficStats.setThreadStatsTag(1);
    }

    public void removeListener()
    {
        mListener = null;
    }

    public void setListener(ConfigChangeAwareAsyncTaskListener listener)
    {
        this.mListener = listener;
    }

    public boolean isWaitingForCredentials()
    {
        return mWaitingForCredentials;
    }

    public void setWaitingForCredentials(boolean waitingForCredentials)
    {
        this.mWaitingForCredentials = waitingForCredentials;
    }

    public abstract WebService getWebService();

    public abstract void start(Executor executor);

    public abstract void onPostFinished();

    public abstract ConfigChangeAwareAsyncTask<Params, Progress, Result> clone();

    /**
     * Copies references, so both tasks share the same WorkstepDocument; the listener is not copied
     * and must be passed separately. Given null it returns null.
     */
    public ConfigChangeAwareAsyncTask<Params, Progress, Result> cloneBaseMembers(ConfigChangeAwareAsyncTask<Params, Progress, Result> workstepAsyncTask)
    {
        if (workstepAsyncTask == null)
            return null;

        workstepAsyncTask.mLastWebServiceCall = mLastWebServiceCall;
        workstepAsyncTask.mSyncStateId = mSyncStateId;
        workstepAsyncTask.mWorkstepId = mWorkstepId;
        workstepAsyncTask.mTaskID = mTaskID;
        workstepAsyncTask.mWaitingForCredentials = mWaitingForCredentials;
        workstepAsyncTask.mWorkstepDocument = mWorkstepDocument;

        workstepAsyncTask.mCallExecutionStartedTimeMillis = mCallExecutionStartedTimeMillis;

        return workstepAsyncTask;
    }

    public long getCallExecutionStartedInTimeMillis()
    {
        return mCallExecutionStartedTimeMillis;
    }

}
