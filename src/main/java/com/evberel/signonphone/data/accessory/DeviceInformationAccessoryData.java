/*
 * Both the host's device information request and the phone's reply use this type, and only whether
 * the payload has any values tells them apart.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signature.DeviceInformation;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

/**
 * The host's request for the device information has no values; the phone's reply carries its
 * DeviceInformation.
 */
public class DeviceInformationAccessoryData extends AbstractAccessoryData
{
	public DeviceInformation mDeviceInformation;

	public DeviceInformationAccessoryData(DeviceInformation deviceInformation)
	{
		super(SOPAccessoryType.DeviceInformationAccessoryData);
		mDeviceInformation = deviceInformation;
	}

	public DeviceInformationAccessoryData(byte[] serializedForm) throws Throwable
	{
		super(serializedForm, 0, SOPAccessoryType.DeviceInformationAccessoryData);
	}

	@Override
	public void serializeTo(ArrayList<DataType> data)
	{
		// With a null mDeviceInformation nothing is written, so an object built with null goes out
		// as the empty request.
		if (mDeviceInformation != null)
			mDeviceInformation.serializeTo(data);
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index)
	{
		// an empty payload is a request
		if (index >= data.size())
			return index;

		// Returns the index after the values DeviceInformation read; a received request leaves
		// mDeviceInformation null.
		mDeviceInformation = new DeviceInformation();
		return mDeviceInformation.deserializeFrom(data, index);
	}
}
