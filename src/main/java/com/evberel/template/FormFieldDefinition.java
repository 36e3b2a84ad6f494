package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value and read-only state that a host app gives for one form field (by id, as Bundle entry)
 * when a workstep is created from a template.
 */
public class FormFieldDefinition implements Parcelable
{
	private final String mValue;
	private final boolean mReadOnly;

	public FormFieldDefinition(String value, boolean readOnly)
	{
		mValue = value;
		mReadOnly = readOnly;
	}

	protected FormFieldDefinition(Parcel in)
	{
		mValue = in.readString();
		mReadOnly = in.readInt() != 0;
	}

	public String getValue()
	{
		return mValue;
	}

	public boolean getReadOnly()
	{
		return mReadOnly;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mValue);
		dest.writeInt(mReadOnly ? 1 : 0);
	}

	public static final Creator<FormFieldDefinition> CREATOR = new Creator<FormFieldDefinition>()
	{
		@Override
		public FormFieldDefinition createFromParcel(Parcel in)
		{
			return new FormFieldDefinition(in);
		}

		@Override
		public FormFieldDefinition[] newArray(int size)
		{
			return new FormFieldDefinition[size];
		}
	};
}
