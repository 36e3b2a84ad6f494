/*
 * Keeps the list of folders, with the inbox at index 0 and the other folders sorted by name behind
 * it. Adding and renaming re-sort only the part after index 0. getFolderIndex uses 0 both for the
 * inbox and for "not found", so remove and rename never act on index 0. Name lookups go through
 * Folder.getName, so the inbox is matched by its customized display name.
 */
package com.evberel.signature;

import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.FileCreationResult;
import com.evberel.helper.CheckString;
import com.evberel.helper.FolderComparator;

import java.util.ArrayList;
import java.util.Collections;

public class FolderList
{
	private ArrayList<Folder> mFolders;

	public FolderList()
	{
		// A new list always starts with the inbox folder as its only entry.
		initializeFolderList();
	}

	public FolderList(ArrayList<Folder> data)
	{
		// Keeps the given reference. The sort, remove and rename logic assumes its first element
		// is the inbox.
		mFolders = data;
	}

	private void initializeFolderList()
	{
		mFolders = new ArrayList<Folder>();
		mFolders.add(new Folder(Folder.defListName));
	}

	public boolean addFolder(String folderName)
	{
		// A name is accepted only when the list is non-empty, no folder already has that
		// display name and it is not the default inbox name.
		if (ensureContent() && !hasFolder(folderName) && folderName != null && !folderName.equals(Folder.defListName))
		{
			// Sorting right after the add keeps the non-inbox folders in name order.
			mFolders.add(new Folder(folderName));
			sortFolderList();
			return true;
		}
		return false;
	}

	public FileCreationResult addFolder(Folder folder)
	{
		// The name is trimmed, so a name of only spaces is rejected. The failure results are
		// checked in this order: empty name, empty list, duplicate name.
		if (folder == null || TextUtils.isEmpty(folder.getName().trim()))
		{
			return FileCreationResult.failed_because_name_empty;
		}
		else
		{
			if (!ensureContent())
			{
				return FileCreationResult.failed_because_no_space;
			}
			else
			{
				// The duplicate check compares stored names through Folder.equals.
				if (hasFolder(folder))
				{
					return FileCreationResult.failed_because_already_exists;
				}
				else
				{
					mFolders.add(folder);
					sortFolderList();
					return FileCreationResult.succeeded;
				}
			}
		}
	}

	public void removeFolder(String folderName)
	{
		if (!ensureContent())
			return;

		int index = getFolderIndex(folderName);

		// Index 0 means either inbox or not found, so the inbox is never removed.
		if (index > 0)
			mFolders.remove(index);
	}

	public void removeFolder(Folder folder)
	{
		if (!ensureContent())
			return;

		int index = getFolderIndex(folder);

		if (index > 0)
			mFolders.remove(index);
	}

	public boolean hasFolder(Folder folder)
	{
		if (!ensureContent() || folder == null)
			return false;

		for (Folder curFolder : mFolders)
		{
			if (folder.equals(curFolder))
				return true;
		}
		return false;
	}

	public boolean hasFolder(String folderName)
	{
		Folder folder = getFolder(folderName);
		return hasFolder(folder);
	}

	/**
	 * Looks up by display name, so the inbox folder maps to its customized name.
	 */
	public int getFolderIndex(Folder folder)
	{
		return getFolderIndex(folder.getName());
	}

	/**
	 * Searches from index 1 and returns 0 for an empty list, an unknown name or the inbox name.
	 * For example, with ["Inbox", "A", "B"], "B" gives 2 and both "Inbox" and "Z" give 0.
	 */
	public int getFolderIndex(String name)
	{
		if (!ensureContent())
			return 0;

		if (!hasFolder(name) || name.equals(Folder.defListName))
			return 0;

		int size = mFolders.size();
		if (size < 1)
			return 0;

		for (int i = 1; i < mFolders.size(); i++)
		{
			if (mFolders.get(i).getName().equals(name))
				return i;
		}
		return 0;
	}

	public void sortFolderList()
	{
		if (!ensureContent() || mFolders.size() < 1)
			return;

		// Sorts the subList view in place, so the backing list changes but index 0 stays fixed.
		// For example, ["Inbox", "C", "A"] becomes ["Inbox", "A", "C"].
		Collections.sort(mFolders.subList(1, mFolders.size()), FolderComparator.NAME);
	}

	public int getSize()
	{
		return mFolders != null ? mFolders.size() : 0;
	}

	public boolean isEmpty()
	{
		return mFolders == null || mFolders.isEmpty();
	}

	private boolean ensureContent()
	{
		return mFolders != null && !mFolders.isEmpty();
	}

	public ArrayList<String> getFolderNames()
	{
		// Returns null, not an empty list, when there are no folders.
		if (!ensureContent())
			return null;

		ArrayList<String> list = new ArrayList<String>();
		for (Folder curFolder : mFolders)
		{
			list.add(curFolder.getName());
		}
		return list;
	}

	public ArrayList<Folder> getContent()
	{
		return mFolders;
	}

	/**
	 * Matches the display name exactly and returns the first match or null. When the inbox name is
	 * customized, "Inbox" no longer finds the inbox here.
	 */
	public Folder getFolder(String folderName)
	{
		if (ensureContent())
		{
			for (Folder folder : mFolders)
			{
				if (folder.getName().equals(folderName))
				{
					return folder;
				}
			}
		}
		return null;
	}

	public Folder get(int index)
	{
		if (ensureContent() && index >= 0 && index < getSize())
		{
			return mFolders.get(index);
		}
		return null;
	}

	public String getFolderName(int index)
	{
		if (ensureContent() && index >= 0 && index < getSize())
		{
			return mFolders.get(index).getName();
		}
		return null;
	}

	/**
	 * this function is renaming a folder in this list
	 */
	public FileCreationResult renameFolder(Folder folderToRename, String newName)
	{
		// Checks run in this order: null folder, blank name, unchanged name, folder not found or
		// is the inbox, and then a clash with an existing name, "Inbox" or the customized inbox
		// name.
		if (folderToRename == null)
			return FileCreationResult.failed_unknown;

		if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(newName))
			return FileCreationResult.failed_because_name_empty;

		if (folderToRename.getName().equals(newName))
			return FileCreationResult.failed_because_already_exists;

		int index = getFolderIndex(folderToRename);
		if (index > 0)
		{
			if (hasFolder(newName) || newName.equals(Folder.defListName) || newName.equals(Folder.getCustomizedInboxName()))
				return FileCreationResult.failed_because_already_exists;
		}
		else
		{
			return FileCreationResult.failed_unknown;
		}

		// Renames the passed object in place. The list changes only if that object is the one it
		// holds, as it is when called through the String overload.
		folderToRename.setName(newName);
		sortFolderList();

		return FileCreationResult.succeeded;
	}

	/**
	 * this function is renaming a folder in this list
	 */
	public FileCreationResult renameFolder(String oldFolderName, String newName)
	{
		// An unknown old name gives null here, which the other overload reports as failed_unknown.
		Folder folder = getFolder(oldFolderName);
		return renameFolder(folder, newName);
	}

	/**
	 * Returns null for null or empty input. Each element is cast, so an element that is not a
	 * Folder throws ClassCastException.
	 */
	public static ArrayList<Folder> convertParcelableArrayArrayList2FolderArrayList(ArrayList<Parcelable> parcelList)
	{
		ArrayList<Folder> folders = null;
		if (parcelList != null && parcelList.size() > 0)
		{
			folders = new ArrayList<Folder>();
			for (Parcelable p : parcelList)
			{
				folders.add((Folder) p);
			}
		}
		return folders;
	}

}
