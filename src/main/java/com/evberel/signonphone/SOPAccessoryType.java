/*
 * Lists accessory data kinds with fixed integer codes from 0 to 4.
 */
package com.evberel.signonphone;

public enum SOPAccessoryType implements ISOPType
{
	DeviceInformationAccessoryData(0),
	SignatureTaskAccessoryData(1), ExchangeEncryptionPublicKeyAccessoryData(2), EncryptedSignaturePacketAccessoryData(3),
	ClickableAreaClickedAccessoryData(4);

	private final int mValue;

	SOPAccessoryType(int value)
	{
		mValue = value;
	}

	@Override
	public int getValue()
	{
		return mValue;
	}

	/**
	 * Scans values() in declaration order for a matching code and returns null for any code
	 * outside 0 to 4.
	 */
	public static SOPAccessoryType fromValue(int value)
	{
		for (SOPAccessoryType action : SOPAccessoryType.values())
		{
			if (action.mValue == value)
				return action;
		}

		return null;
	}

}
