/*
 * Keeps a process-wide registry of ConfigChangeAwareAsyncTask objects, split into a map of running
 * tasks keyed by task ID and a list of queued tasks, and caps how many run at once. enqueue only
 * adds to the queue; startTasks moves queued tasks into the running map and starts them on
 * AsyncTask.THREAD_POOL_EXECUTOR until the cap is reached, and remove drops a task and calls
 * startTasks again to fill the freed slot. Both collections are static, and most methods lock on
 * the singleton, so callers reach them through sharedInstance. The other methods look up, count or
 * bulk-remove tasks by ID, ID prefix, class, workstep or sync state.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ThreadPool
{
  /**
   * Running tasks keyed by mTaskID; the LinkedHashMap keeps them in the order startTasks started
   * them.
   */
  private static LinkedHashMap<String, ConfigChangeAwareAsyncTask> mTasksRunning = new LinkedHashMap<String, ConfigChangeAwareAsyncTask>();
  /**
   * Waiting tasks in enqueue order; startTasks scans this list from the front.
   */
  private static ArrayList<ConfigChangeAwareAsyncTask>             mTasksQueued  = new ArrayList<ConfigChangeAwareAsyncTask>();

  /**
   * Holds 5 only until the constructor replaces it with the value from the resources.
   */
  private static int mMaxRunningTasks = 5;

  /**
   * Created lazily on the first sharedInstance call.
   */
  private static ThreadPool mSharedInstance;

  private ThreadPool()
  {
    // Integer.valueOf throws NumberFormatException if the resource string is not a number; a
    // parsed value below 1 is rejected just below.
    mMaxRunningTasks = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_max_parallel_tasks));
    // valid values
    if (mMaxRunningTasks < 1)
      throw new RuntimeException("The \"pref_default_max_parallel_tasks\" flag in defaults.xml can not be less than 1.Please check the defaults.xml.");
  }

  public static ThreadPool sharedInstance()
  {
    if (mSharedInstance == null)
      mSharedInstance = new ThreadPool();
    return mSharedInstance;
  }

  /**
   * Only queues the task; it runs once startTasks is called and a slot is free.
   */
  public void enqueue(ConfigChangeAwareAsyncTask _task)
  {
    synchronized (this)
    {
      mTasksQueued.add(_task);
      SIGNificantLog.d("ThreadPool enqueue: task " + _task + ", mTasksRunning " + mTasksRunning.size()
          + ", mTasksQueued " + mTasksQueued.size());
    }

    // Runs after the lock is released, so the session check does not hold up other pool callers.
    SessionTimeOutHandler.checkWebServiceSession();

  }

  /**
   * Removes the task from whichever collection holds it, then refills free slots from the queue.
   */
  public void remove(String _taskID)
  {

    SIGNificantLog.d("ThreadPool removing task mit id: " + _taskID);

    synchronized (this)
    {
      // The running map lookup needs the exact ID, while the queue search below ignores case.
      mTasksRunning.remove(_taskID);

      for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
      {
        if (_t.mTaskID.equalsIgnoreCase(_taskID))
        {
          mTasksQueued.remove(_t);
          // Leaving the loop right after the removal keeps the for-each iterator from stepping
          // over the list it just changed.
          break;
        }
      }

      SIGNificantLog.d("ThreadPool remove: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued "
          + mTasksQueued.size());
    }

    // Called outside the lock; startTasks takes the lock itself.
    startTasks();
  }

  /**
   * Checks running tasks first, then the queue; returns null if neither holds the ID.
   */
  public ConfigChangeAwareAsyncTask get(String _taskID)
  {
    synchronized (this)
    {
      ConfigChangeAwareAsyncTask _task = mTasksRunning.get(_taskID);
      if (_task == null)
      {
        // There is no break, so when several queued IDs match, the last one in the queue is
        // returned.
        for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
        {
          if (_t.mTaskID.equalsIgnoreCase(_taskID))
          {
            _task = _t;
          }
        }
      }
      return _task;
    }
  }

  /**
   * Returns null for an empty ID, otherwise a new list with running matches first and queued
   * matches after them.
   */
  public List<ConfigChangeAwareAsyncTask> getTasksWithWorkstepId(String workstepId)
  {
    if (workstepId.isEmpty())
    {
      return null;
    }
    
    List<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>();
    synchronized (this)
    {
      // Iterates a snapshot of the running tasks rather than the map's live values view.
      ArrayList<ConfigChangeAwareAsyncTask> _tasksRunningTmp = new ArrayList<ConfigChangeAwareAsyncTask>(mTasksRunning
          .values());
      for (ConfigChangeAwareAsyncTask task : _tasksRunningTmp)
      {
        // Substring match: "abc" matches a task whose workstep ID is "x-abc-1". A task with no
        // workstep ID of its own falls back to its document's workstep ID.
        if( task.mWorkstepId != null && task.mWorkstepId.contains(workstepId))
        {
          tasks.add(task);
        }
        else if( task.mWorkstepDocument != null )
        {
          if( task.mWorkstepDocument.getWorkstepId().contains(workstepId) )
          {
            tasks.add(task);
          }
        }
      }
      for (ConfigChangeAwareAsyncTask task : mTasksQueued)
      {
        if( task.mWorkstepId != null && task.mWorkstepId.contains(workstepId))
        {
          tasks.add(task);
        }
        else if( task.mWorkstepDocument != null )
        {
          if( task.mWorkstepDocument.getWorkstepId().contains(workstepId) )
          {
            tasks.add(task);
          }
        }
      }
    }
    return tasks;
  }

  /**
   * Worked example: cap 5, running 4, queue [A waiting for credentials, B, C]. A is skipped (index
   * becomes 1), B starts (running 5), and the loop stops, leaving [A, C] queued.
   */
  @SuppressLint("NewApi")
  public void startTasks()
  {
    synchronized (this)
    {
      int _index = 0;

      // as long as there is a queued task, and the number of running
      // tasks is less than the max, start the queued task to be run
      while (mTasksRunning.size() < mMaxRunningTasks)
      {
        if (mTasksQueued.size() <= _index)
          break;

        ConfigChangeAwareAsyncTask _task = mTasksQueued.get(_index);
        if (_task.isWaitingForCredentials())
        {
          _index++;
          continue;
        }
        mTasksRunning.put(_task.mTaskID, _task);
        // The index is not increased after a removal because the next task shifts into the same
        // position.
        mTasksQueued.remove(_index);
        _task.start(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      SIGNificantLog.d("ThreadPool startTasks: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued "
          + mTasksQueued.size());
    }
  }

  /**
   * Same count with no sync-state filter.
   */
  public int runningTasksOfType(Class _class)
  {

    return runningTasksOfTypeWithSyncStateId(_class, null);
  }

  /**
   * Counts only tasks whose class equals _class exactly (subclasses do not count) and whose
   * AsyncTask status is RUNNING, so pending or finished entries still in the map are ignored.
   */
  public int runningTasksOfTypeWithSyncStateId(Class _class, String syncStateId)
  {
    int _count = 0;

    synchronized (this)
    {

      // only count tasks for given syncStateID
      if (syncStateId != null)
      {
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          if (entry != null && entry.getValue() != null && entry.getValue().getClass() == _class
              && entry.getValue().getStatus() == AsyncTask.Status.RUNNING)
          {
            // check if this task belongs to given syncstate
            if (mTasksRunning != null && entry.getKey() != null && mTasksRunning.get(entry.getKey()) != null
                && mTasksRunning.get(entry.getKey()).mSyncStateId != null)
            {
              // Repeats the outer class and status test; a task is counted only when its sync
              // state ID also equals syncStateId.
              if (entry.getValue().getClass() == _class
                  && entry.getValue().getStatus() == AsyncTask.Status.RUNNING
                  && mTasksRunning.get(entry.getKey()).mSyncStateId.equals(syncStateId))
              {
                _count++;
              }
            }

          }
        }
      }
      // without given syncStateID we count all
      else
      {
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          if (entry != null && entry.getValue() != null && entry.getValue().getClass() == _class
              && entry.getValue().getStatus() == AsyncTask.Status.RUNNING)
          {
            _count++;
          }
        }
      }
    }
    return _count;
  }

  /**
   * With a null document, every task of the class is removed from both collections; otherwise only
   * tasks whose document is that same object.
   */
  public void removeTasksOfTypeOfWorkstep(Class _class, WorkstepDocument workstepDocument)
  {
    // collect tasks which need to be removed
    ArrayList<String> _runningTasksToRemove = new ArrayList<String>();
    
    // Keys are collected first and removed afterwards, because removing from the map while
    // iterating its entry set would break the iteration.
    synchronized (this)
    {

      /* if no specified filter is passed, remove all running tasks of given type */
      if (workstepDocument == null)
      {
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          if (entry.getValue().getClass() == _class)
          {
            _runningTasksToRemove.add(entry.getKey());
          }
        }
      }
      else
      {
        // The document is compared by reference, so an equal but different WorkstepDocument object
        // does not match.
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          /*
           * only tasks of the given type belonging to the given document
           */
          if (entry.getValue().getClass() == _class
              && mTasksRunning.get(entry.getKey()).mWorkstepDocument == workstepDocument)
          {
            _runningTasksToRemove.add(entry.getKey());
          }
        }
      }

      /*
       * now remove
       */
      for (String _t : _runningTasksToRemove)
      {
        // The task is fetched before it is removed from the map so it can still be handed to
        // GeneralUtils.
        ConfigChangeAwareAsyncTask _task = mTasksRunning.get(_t);
        mTasksRunning.remove(_t);
        GeneralUtils.removeAsyncWebServiceTask(_task);

      }

      /* same for queued tasks */
      ArrayList<ConfigChangeAwareAsyncTask> _queuedTasksToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
      
      if (workstepDocument == null)
      {
        for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
        {
          if (_t.getClass() == _class)
          {
            _queuedTasksToRemove.add(_t);
          }
        }
      }
      /* filter for specified document */
      else
      {
        for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
        {
          if (_t.getClass() == _class && _t.mWorkstepDocument == workstepDocument)
          {
            _queuedTasksToRemove.add(_t);
          }
        }
      }

      /* finally remove task from queued tasks */
      for (ConfigChangeAwareAsyncTask _t : _queuedTasksToRemove)
      {
        mTasksQueued.remove(_t);
        GeneralUtils.removeAsyncWebServiceTask(_t);
      }
    }
  }

  /**
   * deletes all tasks of type A with a specified stateid
   */
  public void removeTasksOfTypeWithSyncstateId(Class _class, String syncStateId)
  {
    // collect tasks which need to be removed
    ArrayList<String> _runningTasksToRemove = new ArrayList<String>();
    synchronized (this)
    {
      /* if no specified filter is passed, remove all running tasks of given type */
      if (syncStateId == null)
      {
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          if (entry.getValue().getClass() == _class)
          {
            _runningTasksToRemove.add(entry.getKey());
          }
        }
      }
      else
      {
        // Calling equals on the argument means a task with a null sync state ID simply fails the
        // test.
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
        {
          /*
           * we skip if it is a different syncStateId
           */
          if (entry.getValue().getClass() == _class
              && syncStateId.equals(mTasksRunning.get(entry.getKey()).mSyncStateId))
          {

            _runningTasksToRemove.add(entry.getKey());
          }
        }
      }

      /*
       * now remove
       */
      for (String _t : _runningTasksToRemove)
      {
        ConfigChangeAwareAsyncTask _task = mTasksRunning.get(_t);
        mTasksRunning.remove(_t);
        GeneralUtils.removeAsyncWebServiceTask(_task);
      }

      /* same for queued tasks */
      ArrayList<ConfigChangeAwareAsyncTask> _queuedTasksToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
      if (syncStateId == null)
      {
        for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
        {
          if (_t.getClass() == _class)
          {
            _queuedTasksToRemove.add(_t);
          }
        }
      }
      /* filter for specified syncStateId */
      else
      {
        for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
        {
          if (_t.getClass() == _class && syncStateId.equals(_t.mSyncStateId))
          {
            _queuedTasksToRemove.add(_t);
          }
        }
      }
      /* finally remove taks from queued tasks */
      for (ConfigChangeAwareAsyncTask _t : _queuedTasksToRemove)
      {
        mTasksQueued.remove(_t);
        GeneralUtils.removeAsyncWebServiceTask(_t);
      }
    }
  }

  /*** calls removeTasksOfTypeOfWorkstep with workstepDocument ==null ***/
  public void removeTasksOfType(Class _class)
  {
    removeTasksOfTypeOfWorkstep(_class, null);
  }

  /*
   * checks for an existing task with _taskID in the running or queued tasks
   */
  public boolean taskExists(String _taskID)
  {
    synchronized (this)
    {
      ConfigChangeAwareAsyncTask _task = mTasksRunning.get(_taskID);
      if (_task != null)
        return true;

      // Unlike get and remove, queued IDs are compared with case-sensitive equals here.
      for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
      {
        if (_t.mTaskID.equals(_taskID))
          return true;
      }
      return false;
    }
  }

  /*
   * checks for an existing task with a _taskID having the _taskID as a prefix
   * in the running or queued tasks
   */
  public boolean taskExistsWithPrefix(String _taskID)
  {
    synchronized (this)
    {
      // Prefix match: "upload-" matches "upload-42"; an empty prefix matches any task.
      for (ConfigChangeAwareAsyncTask _t : mTasksRunning.values())
      {
        if (_t.mTaskID.startsWith(_taskID))
          return true;
      }

      for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
      {
        if (_t.mTaskID.startsWith(_taskID))
          return true;
      }
      return false;
    }
  }

  /**
   * Returns the live map, not a copy; the lock covers only reading the reference, so later changes
   * by either side are shared.
   */
  public LinkedHashMap<String, ConfigChangeAwareAsyncTask> getTasksRunning()
  {
    synchronized (this)
    {
      return mTasksRunning;
    }
  }

  /**
   * Returns the live queue list without taking the lock.
   */
  public ArrayList<ConfigChangeAwareAsyncTask> getTasksQueued()
  {
    return mTasksQueued;
  }

  /**
   * Replaces the whole running map; null is ignored and leaves the current map in place.
   */
  public void setTasksRunning(LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning)
  {
    if (tasksRunning == null)
      return;

    synchronized (this)
    {
      mTasksRunning = tasksRunning;
    }
  }

  /**
   * Replaces the whole queue; null is ignored.
   */
  public void setTasksQueued(ArrayList<ConfigChangeAwareAsyncTask> tasksQueued)
  {
    if (tasksQueued == null)
      return;
    
    synchronized (this)
    {
      mTasksQueued = tasksQueued;
    }
  }

  /**
   * Exact, case-sensitive match; returns the first hit or null.
   */
  public ConfigChangeAwareAsyncTask getFromQueue(String taskid)
  {
    synchronized (this)
    {
      for (ConfigChangeAwareAsyncTask _t : mTasksQueued)
      {
        if (_t.mTaskID.equals(taskid))
          return _t;
      }
      return null;
    }
  }

  /**
   * Drops the task from the queue only; unlike remove, it does not call startTasks.
   */
  public void removeFromQueue(ConfigChangeAwareAsyncTask _task)
  {
    if (_task == null)
      return;

    synchronized (this)
    {
      mTasksQueued.remove(_task);
    }
  }

  /**
   * Tasks waiting for credentials are discarded rather than started; they are collected first and
   * removed in one removeAll.
   */
  public void removeWaitingForCredentialsTasksFromQueue()
  {
    synchronized (this)
    {
      if (mTasksQueued == null)
      {
        return;
      }
      ArrayList<ConfigChangeAwareAsyncTask> _tmpTasksQueued = new ArrayList<ConfigChangeAwareAsyncTask>();
      for (ConfigChangeAwareAsyncTask _task : mTasksQueued)
      {
        if (_task.isWaitingForCredentials())
        {
          _tmpTasksQueued.add(_task);
        }
      }
      mTasksQueued.removeAll(_tmpTasksQueued);
    }
  }

  /**
   * Reads the static cap, which is 5 until the singleton constructor has loaded the configured
   * value.
   */
  public int getMaxRunningTasks()
  {
    return mMaxRunningTasks;
  }
}
