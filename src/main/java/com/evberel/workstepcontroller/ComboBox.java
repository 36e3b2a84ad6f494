/*
 * Models a combo box form field whose choice is either one of its items or, when the box is
 * editable, a free custom value. Like the other form fields, it keeps a persisted state read from
 * XML and an on-screen state edited in the UI. initOnScreenValues copies the persisted state to
 * the screen, persistOnScreenValues copies it back, and hasChanged compares the two. Item
 * selections live in the ListBoxItem objects, while the custom value and its chosen flag are kept
 * here in two copies.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;

import com.evberel.enums.PdfFormFieldType;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * A combo box: {@code <comboBox id=".."> ..common.. <isEditable>1|0</isEditable><value/><items><item ../>..</items></comboBox>}.
 * When editable, a custom value that matches no item may be chosen instead of an item.
 */
public class ComboBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, and setItems replaces a null argument with an empty list.
	 */
	private ArrayList<ListBoxItem> mItems = new ArrayList<ListBoxItem>();
	private boolean mEditable;
	private String mCustomValue;
	private String mCustomValueOnScreen;
	/**
	 * True when the custom value, not an item, is the choice. readXml sets it only for editable
	 * boxes that have no selected item and a non-empty value.
	 */
	private boolean mCustomValueSelected;
	private boolean mCustomValueSelectedOnScreen;

	public ComboBox()
	{
		super(PdfFormFieldType.comboBox);
	}

	/**
	 * The value element holds the chosen text; when no item is selected and the box is editable,
	 * it is the custom value.
	 */
	@Override
	protected void readXml(Element element)
	{
		mEditable = ClientAction.parseFlag(element.getChildTextTrim("isEditable"));
		mItems = ListBoxItem.itemsFromXml(element);
		// Every item is checked, so any selected item takes priority over the value text.
		boolean anySelected = false;
		for (ListBoxItem item : mItems)
			anySelected |= item.isSelected();
		// The value text is not trimmed, so spaces around a custom value are kept; an empty value
		// leaves no custom value chosen.
		String value = element.getChildText("value");
		// For example, an editable box whose items A and B are both unselected, with value
		// "Other", gets custom value "Other" chosen; if B were selected, or the box were not
		// editable, the value text would be ignored.
		if (mEditable && !anySelected && value != null && !value.isEmpty())
		{
			mCustomValue = value;
			mCustomValueSelected = true;
		}
	}

	@Override
	public void initOnScreenValues()
	{
		for (ListBoxItem item : mItems)
			item.setSelectedOnScreen(item.isSelected());
		mCustomValueOnScreen = mCustomValue;
		mCustomValueSelectedOnScreen = mCustomValueSelected;
	}

	@Override
	public void persistOnScreenValues()
	{
		for (ListBoxItem item : mItems)
			item.setSelected(item.isSelectedOnScreen());
		mCustomValue = mCustomValueOnScreen;
		mCustomValueSelected = mCustomValueSelectedOnScreen;
	}

	@Override
	public boolean hasChanged()
	{
		for (ListBoxItem item : mItems)
		{
			if (item.isSelected() != item.isSelectedOnScreen())
				return true;
		}
		// The custom text counts as changed only while it is chosen on screen, so editing the text
		// of a custom value that is not chosen is not a change.
		return mCustomValueSelected != mCustomValueSelectedOnScreen
				|| (mCustomValueSelectedOnScreen && !equalValues(mCustomValue, mCustomValueOnScreen));
	}

	@Override
	public boolean isFilled()
	{
		// A custom value counts only when it is chosen and non-empty; otherwise any persisted
		// selected item fills the box, and on-screen state is never read.
		if (mCustomValueSelected && mCustomValue != null && !mCustomValue.isEmpty())
			return true;
		for (ListBoxItem item : mItems)
		{
			if (item.isSelected())
				return true;
		}
		return false;
	}

	/** True when the box has no items. */
	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	/** The custom value when it is chosen on screen, else the value of the item selected on screen, else "". */
	public String getSpinnerTitle()
	{
		// The custom value takes priority over items, so when both a custom value and an item are
		// chosen on screen, the custom text is shown.
		if (mCustomValueSelectedOnScreen && mCustomValueOnScreen != null)
			return mCustomValueOnScreen;
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedOnScreen())
				return item.getValue();
		}
		return "";
	}

	public ArrayList<ListBoxItem> getItems()
	{
		return mItems;
	}

	public void setItems(ArrayList<ListBoxItem> items)
	{
		mItems = items != null ? items : new ArrayList<ListBoxItem>();
	}

	public boolean isEditable()
	{
		return mEditable;
	}

	public void setEditable(boolean editable)
	{
		mEditable = editable;
	}

	public String getCustomValue()
	{
		return mCustomValue;
	}

	public void setCustomValue(String customValue)
	{
		mCustomValue = customValue;
	}

	public String getCustomValueOnScreen()
	{
		return mCustomValueOnScreen;
	}

	public void setCustomValueOnScreen(String customValueOnScreen)
	{
		mCustomValueOnScreen = customValueOnScreen;
	}

	public boolean isCustomValueSelected()
	{
		return mCustomValueSelected;
	}

	public void setCustomValueSelected(boolean customValueSelected)
	{
		mCustomValueSelected = customValueSelected;
	}

	public boolean isCustomValueSelectedOnScreen()
	{
		return mCustomValueSelectedOnScreen;
	}

	public void setCustomValueSelectedOnScreen(boolean customValueSelectedOnScreen)
	{
		mCustomValueSelectedOnScreen = customValueSelectedOnScreen;
	}

	@Override
	protected void writeTypeToParcel(Parcel dest, int flags)
	{
		// Items are written first through ListBoxItem.writeItems; readTypeFromParcel must read
		// them first as well, then the remaining fields in exactly this order.
		ListBoxItem.writeItems(dest, mItems);
		dest.writeInt(mEditable ? 1 : 0);
		dest.writeString(mCustomValue);
		dest.writeString(mCustomValueOnScreen);
		dest.writeInt(mCustomValueSelected ? 1 : 0);
		dest.writeInt(mCustomValueSelectedOnScreen ? 1 : 0);
	}

	@Override
	protected void readTypeFromParcel(Parcel in)
	{
		mItems = ListBoxItem.readItems(in);
		mEditable = in.readInt() != 0;
		mCustomValue = in.readString();
		mCustomValueOnScreen = in.readString();
		mCustomValueSelected = in.readInt() != 0;
		mCustomValueSelectedOnScreen = in.readInt() != 0;
	}
}
