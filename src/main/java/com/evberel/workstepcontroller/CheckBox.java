/*
 * Models a check box form field with two copies of its state: the persisted mChecked read from
 * XML, and mCheckedOnScreen edited in the UI. initOnScreenValues copies the persisted value to the
 * screen copy, persistOnScreenValues copies it back, and hasChanged compares the two, so init must
 * run before editing starts. Both values and the required policy travel through a Parcel in one
 * fixed order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;

import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.PdfFormFieldType;

import org.jdom2.Element;

/**
 * A check box: {@code <checkBox id=".."> ..common.. <isChecked>1|0</isChecked></checkBox>}.
 */
public class CheckBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	private boolean mChecked;
	private boolean mCheckedOnScreen;
	private CheckBoxEvalPolicy mRequiredEvalPolicy = CheckBoxEvalPolicy.None;

	public CheckBox()
	{
		super(PdfFormFieldType.checkBox);
	}

	@Override
	protected void readXml(Element element)
	{
		// parseFlag makes "1" or "true" check the box, while missing or other text leaves it
		// unchecked.
		mChecked = ClientAction.parseFlag(element.getChildTextTrim("isChecked"));
	}

	@Override
	public void initOnScreenValues()
	{
		mCheckedOnScreen = mChecked;
	}

	@Override
	public void persistOnScreenValues()
	{
		mChecked = mCheckedOnScreen;
	}

	@Override
	public boolean hasChanged()
	{
		return mChecked != mCheckedOnScreen;
	}

	@Override
	public boolean isFilled()
	{
		// Only the persisted value counts here; neither the on-screen value nor
		// mRequiredEvalPolicy is consulted.
		return mChecked;
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	public void setChecked(boolean checked)
	{
		mChecked = checked;
	}

	public boolean isCheckedOnScreen()
	{
		return mCheckedOnScreen;
	}

	public void setCheckedOnScreen(boolean checkedOnScreen)
	{
		mCheckedOnScreen = checkedOnScreen;
	}

	/** How a required check box counts as filled; None: it must be checked. */
	public void setRequiredEvalPolicy(CheckBoxEvalPolicy requiredEvalPolicy)
	{
		mRequiredEvalPolicy = requiredEvalPolicy;
	}

	@Override
	protected void writeTypeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mChecked ? 1 : 0);
		dest.writeInt(mCheckedOnScreen ? 1 : 0);
		// Written as the enum ordinal, so reordering the CheckBoxEvalPolicy constants changes what
		// a parcel reads back; readTypeFromParcel must read in this same order.
		dest.writeInt(mRequiredEvalPolicy.ordinal());
	}

	@Override
	protected void readTypeFromParcel(Parcel in)
	{
		mChecked = in.readInt() != 0;
		mCheckedOnScreen = in.readInt() != 0;
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
		mRequiredEvalPolicy = CheckBoxEvalPolicy.values()[in.readInt()];
	}
}
