/*
 * Holds one radio button's state twice: mChecked is the persisted value that readXml fills, and
 * mCheckedOnScreen is the value the view edits. initOnScreenValues copies persisted to on-screen,
 * and persistOnScreenValues copies it back. hasChanged compares the two, so initOnScreenValues
 * must run before editing starts or the comparison uses a stale value. The parcel methods carry
 * all six fields in one fixed order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;

import com.evberel.enums.PdfFormFieldType;

import org.jdom2.Element;

/**
 * One button of a radio button group:
 * {@code <radioButton id=".."> ..common.. <groupName/><value/><isChecked>1|0</isChecked></radioButton>}.
 */
public class RadioButton extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	private String mGroupName;
	private String mValue;
	private boolean mChecked;
	private boolean mCheckedOnScreen;
	private boolean mSelectUnison;
	private boolean mToggleToOff;

	public RadioButton()
	{
		super(PdfFormFieldType.radioButton);
	}

	@Override
	protected void readXml(Element element)
	{
		// getChildTextTrim gives null when the child is missing, so the group name and value can
		// be null after reading.
		mGroupName = element.getChildTextTrim("groupName");
		mValue = element.getChildTextTrim("value");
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

	/**
	 * A button counts as filled only when its persisted state is checked, so a check made on
	 * screen counts only after persistOnScreenValues runs.
	 */
	@Override
	public boolean isFilled()
	{
		return mChecked;
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	public void setGroupName(String groupName)
	{
		mGroupName = groupName;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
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

	public void setSelectUnison(boolean selectUnison)
	{
		mSelectUnison = selectUnison;
	}

	public void setToggleToOff(boolean toggleToOff)
	{
		mToggleToOff = toggleToOff;
	}

	@Override
	protected void writeTypeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mGroupName);
		dest.writeString(mValue);
		// Booleans go as ints 1/0. readTypeFromParcel reads them back in this same order, so
		// reordering either side misreads every later field.
		dest.writeInt(mChecked ? 1 : 0);
		dest.writeInt(mCheckedOnScreen ? 1 : 0);
		dest.writeInt(mSelectUnison ? 1 : 0);
		dest.writeInt(mToggleToOff ? 1 : 0);
	}

	@Override
	protected void readTypeFromParcel(Parcel in)
	{
		mGroupName = in.readString();
		mValue = in.readString();
		mChecked = in.readInt() != 0;
		mCheckedOnScreen = in.readInt() != 0;
		mSelectUnison = in.readInt() != 0;
		mToggleToOff = in.readInt() != 0;
	}
}
