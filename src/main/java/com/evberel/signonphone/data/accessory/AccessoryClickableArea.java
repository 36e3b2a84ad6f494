package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.util.ArrayList;

/**
 * A named area the host offers while a signature task runs, sent as its name and whether it needs
 * signature data. Cancel, Retry, Skip and Accept (or SignatureAccepted) are the top bar's own
 * buttons; every other area goes to the overflow menu.
 */
public class AccessoryClickableArea extends SerializableObjectList
{
	private static final String[] sTopbarNames = {"Cancel", "Retry", "Skip", "Accept", "SignatureAccepted"};

	public String mName;
	public boolean mNeedsSignatureData;

	public AccessoryClickableArea()
	{
	}

	public AccessoryClickableArea(String name)
	{
		mName = name;
	}

	public boolean isNotHandledInTopbar()
	{
		for (String topbarName : sTopbarNames)
		{
			if (topbarName.equalsIgnoreCase(mName))
				return false;
		}
		return mName != null;
	}

	@Override
	public void serializeTo(ArrayList<DataType> data)
	{
		data.add(new Utf8StringDataType(mName != null ? mName : ""));
		data.add(new BoolDataType(mNeedsSignatureData));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index)
	{
		mName = (String) data.get(index++).getValue();
		mNeedsSignatureData = (Boolean) data.get(index++).getValue();
		return index;
	}
}
