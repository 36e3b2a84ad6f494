/*
 * Holds a text field's persisted value and its on-screen value. readXml fills the persisted value,
 * initOnScreenValues and persistOnScreenValues copy it between the two, and hasChanged compares
 * them through equalValues. mMaxLength, mMultiLine and mPassword come from XML, while
 * mInitialValue and mFileSelect are set only through setters and the parcel. The parcel methods
 * write and read all seven fields in the same order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;

import com.evberel.enums.PdfFormFieldType;

import org.jdom2.Element;

/**
 * A text field: {@code <textBox id=".."> ..common.. <value/><maxLength/><multiLine/><password/></textBox>}.
 */
public class TextBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	private String mValue;
	private String mValueOnScreen;
	private String mInitialValue;
	private int mMaxLength;
	private boolean mMultiLine;
	private boolean mPassword;
	private boolean mFileSelect;

	public TextBox()
	{
		super(PdfFormFieldType.textBox);
	}

	@Override
	protected void readXml(Element element)
	{
		// value is read with getChildText, not the trimmed form, so leading and trailing spaces of
		// the text are kept, unlike the other children.
		mValue = element.getChildText("value");
		String maxLength = element.getChildTextTrim("maxLength");
		// A missing or empty maxLength gives 0, and a non-numeric text throws
		// NumberFormatException.
		mMaxLength = maxLength == null || maxLength.isEmpty() ? 0 : Integer.parseInt(maxLength);
		mMultiLine = ClientAction.parseFlag(element.getChildTextTrim("multiLine"));
		mPassword = ClientAction.parseFlag(element.getChildTextTrim("password"));
	}

	@Override
	public void initOnScreenValues()
	{
		mValueOnScreen = mValue;
	}

	@Override
	public void persistOnScreenValues()
	{
		mValue = mValueOnScreen;
	}

	@Override
	public boolean hasChanged()
	{
		return !equalValues(mValue, mValueOnScreen);
	}

	@Override
	public boolean isFilled()
	{
		// null and "" both count as not filled, while a text of only spaces counts as filled. Only
		// the persisted value is checked, not the on-screen one.
		return mValue != null && !mValue.isEmpty();
	}

	/** The persisted text. */
	public String getText()
	{
		return mValue;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public String getValueOnScreen()
	{
		return mValueOnScreen;
	}

	public void setValueOnScreen(String valueOnScreen)
	{
		mValueOnScreen = valueOnScreen;
	}

	public void setInitialValue(String initialValue)
	{
		mInitialValue = initialValue;
	}

	public int getMaxLength()
	{
		return mMaxLength;
	}

	public void setMaxLength(int maxLength)
	{
		mMaxLength = maxLength;
	}

	public boolean isMultiLine()
	{
		return mMultiLine;
	}

	public void setMultiLine(boolean multiLine)
	{
		mMultiLine = multiLine;
	}

	public boolean isPassword()
	{
		return mPassword;
	}

	public void setIsPassword(boolean password)
	{
		mPassword = password;
	}

	public void setFileSelect(boolean fileSelect)
	{
		mFileSelect = fileSelect;
	}

	@Override
	protected void writeTypeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mValue);
		dest.writeString(mValueOnScreen);
		dest.writeString(mInitialValue);
		dest.writeInt(mMaxLength);
		dest.writeInt(mMultiLine ? 1 : 0);
		dest.writeInt(mPassword ? 1 : 0);
		dest.writeInt(mFileSelect ? 1 : 0);
	}

	@Override
	protected void readTypeFromParcel(Parcel in)
	{
		mValue = in.readString();
		mValueOnScreen = in.readString();
		mInitialValue = in.readString();
		// The read order must mirror writeTypeToParcel: the three strings first, then the max
		// length, then the three flags as 0/1 ints.
		mMaxLength = in.readInt();
		mMultiLine = in.readInt() != 0;
		mPassword = in.readInt() != 0;
		mFileSelect = in.readInt() != 0;
	}
}
