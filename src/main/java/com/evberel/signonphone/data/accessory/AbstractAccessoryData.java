package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.signonphone.SOPAccessoryType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Payload of one accessory frame: the typed values that serializeTo writes, one after the other,
 * with nothing around them. The frame header (msg id, type, length) is written by the
 * communication.
 */
public abstract class AbstractAccessoryData extends SerializableObjectList
{
	protected final SOPAccessoryType mAccessoryType;

	protected AbstractAccessoryData(SOPAccessoryType accessoryType)
	{
		mAccessoryType = accessoryType;
	}

	/**
	 * Reads the typed values from offset to the end of bytes and hands them to deserializeFrom.
	 */
	protected AbstractAccessoryData(byte[] bytes, int offset, SOPAccessoryType accessoryType) throws Throwable
	{
		mAccessoryType = accessoryType;

		ArrayList<DataType> data = new ArrayList<DataType>();
		while (bytes != null && offset < bytes.length)
		{
			DataType value = DataType.fromBytes(bytes, offset);
			offset += value.getByteLength();
			data.add(value);
		}

		deserializeFrom(data, 0);
	}

	public byte[] toBytes() throws Throwable
	{
		ArrayList<DataType> data = new ArrayList<DataType>();
		serializeTo(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataType value : data)
			out.write(value.toBytes());

		return out.toByteArray();
	}
}
