package com.evberel.signature;

import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * The worksteps of one folder, as one group of the workstep list in the navigation drawer.
 * Two lists are equal when their folders are equal (Folder.equals compares the names), so a
 * filtered copy of a folder's list finds its original.
 */
public class WorkstepDocumentList
{
	private Folder mFolder;
	private ArrayList<WorkstepDocument> mWorksteps;

	/**
	 * An empty list of the inbox, the placeholder group when no folder could be read.
	 */
	public WorkstepDocumentList()
	{
		this(Folder.inboxFolder);
	}

	public WorkstepDocumentList(Folder folder)
	{
		this(folder, null);
	}

	/**
	 * The list holds its own copy of the given worksteps; null gives an empty list.
	 */
	public WorkstepDocumentList(Folder folder, ArrayList<WorkstepDocument> worksteps)
	{
		mFolder = folder;
		mWorksteps = (worksteps != null) ? new ArrayList<WorkstepDocument>(worksteps) : new ArrayList<WorkstepDocument>();
	}

	public Folder getFolder()
	{
		return mFolder;
	}

	public ArrayList<WorkstepDocument> getWorksteps()
	{
		return mWorksteps;
	}

	public int getSize()
	{
		return mWorksteps.size();
	}

	public boolean isEmpty()
	{
		return mWorksteps.isEmpty();
	}

	public WorkstepDocument get(int index)
	{
		return mWorksteps.get(index);
	}

	public boolean add(WorkstepDocument workstep)
	{
		return mWorksteps.add(workstep);
	}

	public boolean contains(WorkstepDocument workstep)
	{
		return workstep != null && mWorksteps.contains(workstep);
	}

	/**
	 * The drawer entry of the workstep at the index; outside the list the "no entries" entry.
	 */
	public NavigationDrawerItem getWorkstepNavDrawerItem(int index)
	{
		if (index >= 0 && index < mWorksteps.size() && mWorksteps.get(index) != null)
		{
			return new NavigationDrawerItem(mWorksteps.get(index));
		}
		return new NavigationDrawerItem();
	}

	public int getNumberOfFinishedWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			if (workstep != null && workstep.isFinished())
				count++;
		}
		return count;
	}

	public int getNumberOfRejectedWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			if (workstep != null && workstep.isRejected())
				count++;
		}
		return count;
	}

	/**
	 * Worksteps that have not been opened since they were added.
	 */
	public int getNumberOfUnreadWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			if (workstep != null && workstep.mHasNotBeenViewedAlready)
				count++;
		}
		return count;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof WorkstepDocumentList))
			return false;
		Folder otherFolder = ((WorkstepDocumentList) other).mFolder;
		return (mFolder == null) ? otherFolder == null : mFolder.equals(otherFolder);
	}

	@Override
	public int hashCode()
	{
		return (mFolder == null || mFolder.getName() == null) ? 0 : mFolder.getName().hashCode();
	}
}
