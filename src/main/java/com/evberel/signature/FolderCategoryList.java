/*
 * Keeps an ordered list of folder categories, filled from the paired default label and color
 * resource arrays unless a list is supplied. Lookups, duplicate checks and indexes use
 * FolderCategory.equals, so they compare colors only. Most methods treat a null or empty backing
 * list as having no content and return an empty, false, null or -1 result.
 */
package com.evberel.signature;

import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

public class FolderCategoryList
{
	private ArrayList<FolderCategory> mCategoryList;

	/**
	 * Needs AppContext.mResources to be set, since the defaults are read from it right away.
	 */
	public FolderCategoryList()
	{
		mCategoryList = new ArrayList<FolderCategory>();
		setUpDefaultCategories();
	}

	public FolderCategoryList(ArrayList<FolderCategory> categoryList)
	{
		// Keeps the given list reference, so later changes through either side are shared, and
		// null is allowed.
		mCategoryList = categoryList;
	}

	/**
	 * Label i is paired with color i, so the color array must be at least as long as the label
	 * array.
	 */
	private void setUpDefaultCategories()
	{
		String[] folderCategories = AppContext.mResources.getStringArray(R.array.folder_categories_default);
		int[] colors = AppContext.mResources.getIntArray(R.array.folder_categories_default_colors);
		for (int i = 0; i < folderCategories.length; i++)
		{
			mCategoryList.add(new FolderCategory(colors[i], folderCategories[i]));
		}
	}

	public ArrayList<FolderCategory> getCategories()
	{
		return mCategoryList;
	}

	public ArrayList<String> getCategoryLabels()
	{
		ArrayList<String> array = new ArrayList<String>();
		if (ensureContent())
		{
			for (FolderCategory cat : mCategoryList)
			{
				array.add(cat.getLabel());
			}
		}
		return array;
	}

	/**
	 * adding a new category if not available
	 */
	public void addCategory(FolderCategory category)
	{
		// Because ensureContent fails on an empty list, an empty list never gains entries here. A
		// category whose color is already present is ignored, even if its label differs.
		if (ensureContent() && !hasCategory(category))
		{
			mCategoryList.add(category);
		}
	}

	public FolderCategory get(int index)
	{
		if (ensureContent() && index >= 0 && index < getSize())
		{
			return mCategoryList.get(index);
		}
		return null;
	}

	/**
	 * get index by color
	 */
	public int getIndex(FolderCategory cat)
	{
		// Returns the first position whose color matches, or -1 when there is no match or the list
		// is empty.
		if (ensureContent() && cat != null)
		{
			for (int i = 0; i < mCategoryList.size(); i++)
			{
				if (cat.equals(mCategoryList.get(i)))
					return i;
			}
		}
		return -1;
	}

	/**
	 * remove by index
	 */
	public void removeIndex(int index)
	{
		// Out-of-range indexes are ignored silently. getSize returns 0 for a null list, so no
		// index passes the check then.
		if (index < 0 || index >= getSize())
			return;

		mCategoryList.remove(index);
	}

	private boolean ensureContent()
	{
		return mCategoryList != null && !mCategoryList.isEmpty();
	}

	public boolean hasCategory(FolderCategory category)
	{
		if (!ensureContent() || category == null)
			return false;

		for (FolderCategory curCat : mCategoryList)
		{
			if (curCat.equals(category))
				return true;
		}
		return false;
	}

	public int getSize()
	{
		if (!ensureContent())
			return 0;
		return mCategoryList.size();
	}

	/**
	 * Returns null, not an empty list, for null or empty input. Each element is cast, so any
	 * element that is not a FolderCategory throws ClassCastException.
	 */
	public static ArrayList<FolderCategory> convertParcelableArrayArrayList2FolderArrayList(ArrayList<Parcelable> parcelList)
	{
		ArrayList<FolderCategory> categories = null;
		if (parcelList != null && parcelList.size() > 0)
		{
			categories = new ArrayList<FolderCategory>();
			for (Parcelable p : parcelList)
			{
				categories.add((FolderCategory) p);
			}
		}
		return categories;
	}

	public boolean isEmpty()
	{
		return mCategoryList == null || mCategoryList.isEmpty();
	}
}
