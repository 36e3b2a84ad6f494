/*
 * Describes a named folder with a flag for deletion after finishing and a category, and moves it
 * between Android components as a Parcel. The folder named defListName is the inbox: getName shows
 * it under a name that resources can customize. equals and isInboxFolder still compare the stored
 * name.
 */
package com.evberel.signature;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;

public class Folder implements Serializable, Parcelable
{
	private static final long serialVersionUID = 6538278714830438135L;
	private String mName;
	private boolean mDeletedAfterFinish;
	private FolderCategory mCategory;
	/**
	 * Rebuilds folders through the Parcel constructor, which reads fields in the order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Folder> CREATOR = new Creator<Folder>()
	{
		@Override
		public Folder[] newArray(int size)
		{
			return new Folder[size];
		}

		@Override
		public Folder createFromParcel(Parcel source)
		{
			return new Folder(source);
		}
	};

	public static final String defListName = "Inbox";
	/**
	 * Shared inbox instance built at class load. Its category comes from getUnknownCategory, which
	 * is null if resources are not set yet.
	 */
	public static final Folder inboxFolder = new Folder(defListName, false);

	/**
	 * The category defaults to the last default category, or to null when AppContext has no
	 * resources.
	 */
	public Folder(String name)
	{
		this(name, false, FolderCategory.getUnknownCategory());
	}

	public Folder(String name, boolean deletedAfterFinish)
	{
		this(name, deletedAfterFinish, FolderCategory.getUnknownCategory());
	}

	public Folder(String name, FolderCategory category)
	{
		this(name, false, category);
	}

	public Folder(String name, boolean deletedAfterFinish, FolderCategory category)
	{
		mName = name;
		mDeletedAfterFinish = deletedAfterFinish;
		setCategory(category);
	}

	/**
	 * Reads the name, then a one-element boolean array, then the category, mirroring
	 * writeToParcel. If the category cannot be read, any exception falls back to the unknown
	 * category.
	 */
	public Folder(Parcel source)
	{
		this.mName = source.readString();
		boolean[] b = new boolean[1];
		source.readBooleanArray(b);
		this.mDeletedAfterFinish = b[0];
		try
		{
			this.mCategory = source.readParcelable(FolderCategory.class.getClassLoader());
		}
		catch (Exception e)
		{
			this.mCategory = FolderCategory.getUnknownCategory();
		}
	}

	public String getName()
	{
		// The inbox returns the customized name, so callers can see a name that differs from the
		// stored mName.
		return isInboxFolder() ? getCustomizedInboxName() : mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public boolean isDeletedAfterFinish()
	{
		return mDeletedAfterFinish;
	}

	public void setDeletedAfterFinish(boolean deletedAfterFinish)
	{
		mDeletedAfterFinish = deletedAfterFinish;
	}

	public FolderCategory getCategory()
	{
		return mCategory;
	}

	public void setCategory(FolderCategory category)
	{
		this.mCategory = category;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it applies only when the static type is
	 * Folder. It compares stored names exactly and returns false when either name or folder is
	 * null.
	 */
	public boolean equals(Folder folder)
	{
		return (mName != null && folder != null && mName.equals(folder.mName));
	}

	public boolean isInboxFolder()
	{
		return defListName.equals(mName);
	}

	/**
	 * Uses the resource string only when it is non-empty and longer than one character after
	 * trimming. For example "  X " falls back to "Inbox", while "Mail" is used.
	 */
	public static String getCustomizedInboxName()
	{
		Resources res = AppContext.mResources;
		if (res != null)
		{
			String customized = res.getString(R.string.customized_inbox_foldername);
			if (!TextUtils.isEmpty(customized) && customized.trim().length() > 1)
				return customized;
		}
		return defListName;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		boolean[] b = { mDeletedAfterFinish };
		dest.writeBooleanArray(b);
		// The category is written last, and a null category is written as a null Parcelable.
		dest.writeParcelable(mCategory, flags);
	}
}
