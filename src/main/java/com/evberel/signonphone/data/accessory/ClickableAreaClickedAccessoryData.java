/*
 * Carries one clicked area as the frame payload, written and read as the area's own name and flag
 * values through AccessoryClickableArea.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

/**
 * Tells the other side that a clickable area was clicked; sent both ways.
 */
public class ClickableAreaClickedAccessoryData extends AbstractAccessoryData
{
	public AccessoryClickableArea mClickableArea;

	public ClickableAreaClickedAccessoryData(AccessoryClickableArea clickableArea)
	{
		super(SOPAccessoryType.ClickableAreaClickedAccessoryData);
		mClickableArea = clickableArea;
	}

	/**
	 * The base constructor calls deserializeFrom before this body runs, and mClickableArea has no
	 * field initializer, so the area set there is kept.
	 */
	public ClickableAreaClickedAccessoryData(byte[] serializedForm) throws Throwable
	{
		super(serializedForm, 0, SOPAccessoryType.ClickableAreaClickedAccessoryData);
	}

	/**
	 * A null area is written as an empty name and false, so the payload always holds two values.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> data)
	{
		(mClickableArea != null ? mClickableArea : new AccessoryClickableArea()).serializeTo(data);
	}

	/**
	 * Returns the index after the area's two values.
	 */
	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index)
	{
		mClickableArea = new AccessoryClickableArea();
		return mClickableArea.deserializeFrom(data, index);
	}
}
