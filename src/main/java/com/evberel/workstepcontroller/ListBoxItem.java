/*
 * Holds one item of a list or combo box. An item is built from an XML element, copied field by
 * field, or written to and read back from an Android Parcel as part of a list. It keeps two
 * selection flags: the persisted one and the one currently shown on screen. Both flags start equal
 * when the item is read from XML. writeItems and readItems must use the same order: the count
 * first, then the key, value, selected flag and on-screen flag of each item.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * One item of a list or combo box: {@code <item key=".." value=".." isSelected="1|0"/>}.
 */
public class ListBoxItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mKey;
	private String mValue;
	private boolean mSelected;
	private boolean mSelectedOnScreen;

	public ListBoxItem()
	{
	}

	static ListBoxItem FromXmlElement(Element element)
	{
		ListBoxItem item = new ListBoxItem();
		item.mKey = element.getAttributeValue("key");
		// The value attribute wins when present. Otherwise the trimmed element text is used, so an
		// item whose text is "Yes" and which has no value attribute gets the value "Yes".
		item.mValue = element.getAttributeValue("value") != null ? element.getAttributeValue("value") : element.getTextTrim();
		item.mSelected = ClientAction.parseFlag(element.getAttributeValue("isSelected"));
		// The on-screen state starts equal to the persisted state, so a freshly parsed item shows
		// no pending change.
		item.mSelectedOnScreen = item.mSelected;
		return item;
	}

	/**
	 * All four fields are copied; the two strings are shared between original and clone.
	 */
	ListBoxItem getDeepCopy()
	{
		ListBoxItem clone = new ListBoxItem();
		clone.mKey = mKey;
		clone.mValue = mValue;
		clone.mSelected = mSelected;
		clone.mSelectedOnScreen = mSelectedOnScreen;
		return clone;
	}

	public String getKey()
	{
		return mKey;
	}

	public void setKey(String key)
	{
		mKey = key;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}

	public boolean isSelectedOnScreen()
	{
		return mSelectedOnScreen;
	}

	public void setSelectedOnScreen(boolean selectedOnScreen)
	{
		mSelectedOnScreen = selectedOnScreen;
	}

	/**
	 * Only the children of an "items" child are read, and each of them is parsed as an item
	 * whatever its name. With no "items" child the result is an empty list, not null.
	 */
	static ArrayList<ListBoxItem> itemsFromXml(Element element)
	{
		ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
		Element itemsElement = element.getChild("items");
		if (itemsElement != null)
		{
			for (Element itemElement : itemsElement.getChildren())
			{
				items.add(FromXmlElement(itemElement));
			}
		}
		return items;
	}

	/**
	 * The list must not be null. The field order here must match readItems exactly; booleans
	 * travel as 1 or 0.
	 */
	static void writeItems(Parcel dest, ArrayList<ListBoxItem> items)
	{
		dest.writeInt(items.size());
		for (ListBoxItem item : items)
		{
			dest.writeString(item.mKey);
			dest.writeString(item.mValue);
			dest.writeInt(item.mSelected ? 1 : 0);
			dest.writeInt(item.mSelectedOnScreen ? 1 : 0);
		}
	}

	static ArrayList<ListBoxItem> readItems(Parcel in)
	{
		int size = in.readInt();
		ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>(size);
		for (int i = 0; i < size; i++)
		{
			ListBoxItem item = new ListBoxItem();
			item.mKey = in.readString();
			item.mValue = in.readString();
			// Any nonzero int reads back as true.
			item.mSelected = in.readInt() != 0;
			item.mSelectedOnScreen = in.readInt() != 0;
			items.add(item);
		}
		return items;
	}
}
