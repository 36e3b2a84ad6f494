package com.evberel.workstepcontroller;

import android.os.Parcel;

import com.evberel.enums.PdfFormFieldType;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * A list box: {@code <listBox id=".."> ..common.. <isMultiSelect>1|0</isMultiSelect><items><item ../>..</items></listBox>}.
 * Selection is kept per item, persisted and on screen.
 */
public class ListBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	private ArrayList<ListBoxItem> mItems = new ArrayList<ListBoxItem>();
	private boolean mMultiSelect;

	public ListBox()
	{
		super(PdfFormFieldType.listBox);
	}

	@Override
	protected void readXml(Element element)
	{
		mMultiSelect = ClientAction.parseFlag(element.getChildTextTrim("isMultiSelect"));
		mItems = ListBoxItem.itemsFromXml(element);
	}

	@Override
	public void initOnScreenValues()
	{
		for (ListBoxItem item : mItems)
			item.setSelectedOnScreen(item.isSelected());
	}

	@Override
	public void persistOnScreenValues()
	{
		for (ListBoxItem item : mItems)
			item.setSelected(item.isSelectedOnScreen());
	}

	@Override
	public boolean hasChanged()
	{
		for (ListBoxItem item : mItems)
		{
			if (item.isSelected() != item.isSelectedOnScreen())
				return true;
		}
		return false;
	}

	@Override
	public boolean isFilled()
	{
		for (ListBoxItem item : mItems)
		{
			if (item.isSelected())
				return true;
		}
		return false;
	}

	public ArrayList<ListBoxItem> getItems()
	{
		return mItems;
	}

	public void setItems(ArrayList<ListBoxItem> items)
	{
		mItems = items != null ? items : new ArrayList<ListBoxItem>();
	}

	public boolean isMultiSelect()
	{
		return mMultiSelect;
	}

	public void setMultiSelect(boolean multiSelect)
	{
		mMultiSelect = multiSelect;
	}

	/** True when the list has no items. */
	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	/** The values of the items selected on screen, joined by ", ". */
	public String getSpinnerTitle()
	{
		StringBuilder title = new StringBuilder();
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedOnScreen())
			{
				if (title.length() > 0)
					title.append(", ");
				title.append(item.getValue());
			}
		}
		return title.toString();
	}

	/** The item values, for a choice dialog. */
	public String[] getItemTitles()
	{
		String[] titles = new String[mItems.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = mItems.get(i).getValue();
		return titles;
	}

	/** Index of the first item selected on screen, or -1. */
	public int getFirstSelectedItemIndex()
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).isSelectedOnScreen())
				return i;
		}
		return -1;
	}

	/** On-screen selection of each item, for a multi-choice dialog. */
	public boolean[] getSelectedItemsIndices()
	{
		boolean[] selected = new boolean[mItems.size()];
		for (int i = 0; i < selected.length; i++)
			selected[i] = mItems.get(i).isSelectedOnScreen();
		return selected;
	}

	/** Selects the item at the index on screen and deselects all others. */
	public void setSelectedItem(int index)
	{
		for (int i = 0; i < mItems.size(); i++)
			mItems.get(i).setSelectedOnScreen(i == index);
	}

	@Override
	protected void writeTypeToParcel(Parcel dest, int flags)
	{
		ListBoxItem.writeItems(dest, mItems);
		dest.writeInt(mMultiSelect ? 1 : 0);
	}

	@Override
	protected void readTypeFromParcel(Parcel in)
	{
		mItems = ListBoxItem.readItems(in);
		mMultiSelect = in.readInt() != 0;
	}
}
