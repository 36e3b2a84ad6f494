/*
 * Holds a workstep's task list together with its sequence mode, built from a WorkstepTasks XML
 * element. FromXmlElement reads the optional SequenceMode attribute and turns each Task child into
 * a Task through Task.FromXmlElement. Failures are rethrown in the same exception type with a
 * generic message. The query methods search the list by id, by the ReadAgreement type or by the
 * enabled and required flags, and getDeepCopy duplicates the list by copying each task.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class WorkstepTasks implements Serializable
{
    public static final String XmlRootNode  = "WorkstepTasks";
    public static final String XmlName  = "WorkstepTasks";
    public static final String XmlNameSequenceMode = "SequenceMode";

    private static final long serialVersionUID = 2768083314305515801L;

    private SequenceMode      mSequenceMode;
    /**
     * May be null when never set; isEmpty, getTaskById and the has… methods treat null as having
     * no tasks.
     */
    private ArrayList<Task>   mTasks;

    public WorkstepTasks()
    {
    }

    private WorkstepTasks(WorkstepTasks other)
    {
        mSequenceMode = other.mSequenceMode;
        // Builds a new list filled with each task's own getDeepCopy, so adding or removing tasks
        // on the copy leaves the original list untouched; a null list stays null.
        if (other.mTasks != null) {
            ArrayList<Task> list = new ArrayList<Task>();
            for (Task task : other.mTasks) {
                list.add(task.getDeepCopy());
            }
            this.mTasks = list;
        }
        else {
            mTasks = null;
        }
    }

    public SequenceMode getSequenceMode()
    {
        return mSequenceMode;
    }

    public void setSequenceMode(SequenceMode mSequenceMode)
    {
        this.mSequenceMode = mSequenceMode;
    }

    public ArrayList<Task> getTasks()
    {
        return mTasks;
    }

    public void setTasks(ArrayList<Task> mTasks)
    {
        this.mTasks = mTasks;
    }

    //---------------------------------- XML Parsing ------------------------------------------/

    public static WorkstepTasks FromXmlElement(Element workstepTasksElement) throws IllegalArgumentException,
            UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {
        WorkstepTasks workstepTasks = new WorkstepTasks();

        if (!workstepTasksElement.getName().equals(XmlRootNode))
        {
            throw new IllegalArgumentException("Parsing WorkstepTasks: Wrong Root Element found: " + workstepTasksElement.getName());
        }

        try
        {
            //Sequence
            String sequenceMode = workstepTasksElement.getAttributeValue(XmlNameSequenceMode);
            if (sequenceMode != null)
                workstepTasks.setSequenceMode(SequenceMode.valueOf(sequenceMode));

            //Tasks
            List<Element> taskElements = workstepTasksElement.getChildren("Task");
            // With no Task children, JDOM returns an empty list, so the result holds an empty task
            // list rather than null.
            if (taskElements != null)
            {
                ArrayList<Task> taskList = new ArrayList<Task>(taskElements.size());
                for (int i = 0; i < taskElements.size(); i++)
                {
                    // Children keep document order, so tasks are stored in the order they appear
                    // in the XML.
                    taskList.add(Task.FromXmlElement(taskElements.get(i)));
                }

                workstepTasks.setTasks(taskList);
            }
        }
        catch (UnsupportedWorkstepinformationException ex)
        {
            // Unsupported and invalid workstep errors are rethrown as their own types, so callers
            // can tell them apart from generic IllegalArgumentException failures.
            ex.printStackTrace();
            SIGNificantLog.d("WorkstepTasks FromXmlElement, error: " + ex.getLocalizedMessage());
            throw new UnsupportedWorkstepinformationException("Parsing WorkstepTasksElement: incorrect.");
        }
        catch (InvalidWorkstepinformationException ex)
        {
            ex.printStackTrace();
            SIGNificantLog.d("WorkstepTasks FromXmlElement, error: " + ex.getLocalizedMessage());
            throw new InvalidWorkstepinformationException("Parsing WorkstepTasksElement: incorrect.");
        }
        catch (Exception ex)
        {
            SIGNificantLog.d("WorkstepTasks FromXmlElement, error: " + ex.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing workstepTasksElement: incorrect.");
        }

        return workstepTasks;
    }

    public Task getTaskById(String taskId)
    {
        // taskId must not be null; an empty id returns null without searching.
        if (taskId.isEmpty())
            return null;

        Task aktTask = null;

        if (mTasks != null)
        {
            for (Task task : mTasks)
            {
                // The first task with a matching id wins, so a duplicate id later in the list is
                // never returned.
                if (task.mID.equals(taskId))
                {
                    aktTask = task;
                    break;
                }
            }
        }

        return aktTask;
    }

    public boolean isEmpty()
    {
        return (mTasks == null || mTasks.isEmpty());
    }

    public Task getAgreementTask()
    {
        // Returns the first task of type ReadAgreement, or null when none matches; mTasks is
        // iterated directly, so it must be set before calling.
        for (Task task : this.mTasks)
        {
            if (task.mType.equals(TaskType.ReadAgreement))
            {
                return task;
            }
        }

        return null;
    }

    /**
     *
     * @return True if an enabled task exists.
     */
    public boolean hasTasksAvailable()
    {
        if (mTasks == null || isEmpty() == true)
            return false;

        for (Task task : mTasks)
        {
            if (task.mIsEnabled)
                return true;
        }

        return false;
    }

    /**
     *
     * @return True if an enabled and required task exists.
     */
    public boolean hasRequiredTasksAvailable()
    {
        if (mTasks == null || isEmpty() == true)
            return false;

        for (Task task : mTasks)
        {
            // Both flags must hold; a task that is required but disabled does not count.
            if (task.mIsRequired && task.mIsEnabled) {
                return true;
            }
        }

        return false;
    }

    public WorkstepTasks getDeepCopy() {
        return new WorkstepTasks(this);
    }

}
