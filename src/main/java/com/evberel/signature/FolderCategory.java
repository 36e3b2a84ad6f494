/*
 * Describes a folder category by an int color, a display label and a custom flag, and moves it
 * through a Parcel or Java serialization. Two categories count as equal when their colors match.
 * getUnknownCategory builds the fallback category from the last entries of the default resource
 * arrays.
 */
package com.evberel.signature;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;

public class FolderCategory implements Serializable, Parcelable
{
	private static final long serialVersionUID = -6112618218051765191L;
	private int mColor;
	private String mLabel;
	private boolean mIsCustomCategory;

	/**
	 * Reads color, label and flag in the same order writeToParcel writes them. Changing one side
	 * requires changing the other.
	 */
	public FolderCategory(Parcel source)
	{
		this.mColor = source.readInt();
		this.mLabel = source.readString();
		boolean[] b = new boolean[1];
		source.readBooleanArray(b);
		this.mIsCustomCategory = b[0];
	}

	public FolderCategory(int color, String label)
	{
		this(color, label, false);
	}

	public FolderCategory(int color, String label, boolean isCustomCategory)
	{
		this.mColor = color;
		this.mLabel = label;
		this.mIsCustomCategory = isCustomCategory;
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		this.mColor = color;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public void setLabel(String label)
	{
		this.mLabel = label;
	}

	public boolean isCustomCategory()
	{
		return mIsCustomCategory;
	}

	public void setCustomCategory(boolean mIsCustomCategory)
	{
		this.mIsCustomCategory = mIsCustomCategory;
	}

	/**
	 * Only the color is compared. For example, two categories with the same color but labels
	 * "Work" and "Home" are equal, which is what the list classes rely on for duplicate and index
	 * checks.
	 */
	public boolean equals(FolderCategory category)
	{
		return (category != null && mColor == category.mColor);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mColor);
		dest.writeString(mLabel);
		boolean[] b = { mIsCustomCategory };
		dest.writeBooleanArray(b);

	}

	public static final Parcelable.Creator<FolderCategory> CREATOR = new Creator<FolderCategory>()
	{
		@Override
		public FolderCategory[] newArray(int size)
		{
			return new FolderCategory[size];
		}

		@Override
		public FolderCategory createFromParcel(Parcel source)
		{
			return new FolderCategory(source);
		}
	};


	/**
	 * Pairs the last label with the last color of the default arrays. The result is null when
	 * resources are unavailable, and an empty array would throw an index exception.
	 */
	static FolderCategory getUnknownCategory()
	{
		Resources res = AppContext.mResources;
		if (res != null)
		{
			String[] folderCategories = res.getStringArray(R.array.folder_categories_default);
			int[] colors = AppContext.mResources.getIntArray(R.array.folder_categories_default_colors);
			return new FolderCategory(colors[colors.length - 1], folderCategories[folderCategories.length - 1]);
		}
		return null;
	}
}
