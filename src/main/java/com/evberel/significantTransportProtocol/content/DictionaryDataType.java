/*
 * Reads and writes a map of typed values: the type code, a little-endian int32 entry count, then
 * each key followed by its value. Each key and value is a complete typed value of any kind,
 * including nested dictionaries read through fromBytes.
 */
package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A map of typed values: header, int32 entry count, then key and value of each entry as typed
 * values.
 */
public class DictionaryDataType extends DataType
{
	public static final int TypeHeaderLength = 6;

	public DictionaryDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeDictionary);
	}

	public DictionaryDataType()
	{
		super(new HashMap<DataType, DataType>());
	}

	@SuppressWarnings("unchecked")
	public void put(DataType key, DataType value)
	{
		((HashMap<DataType, DataType>) _value).put(key, value);
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		checkAvailable(bytes, offset, 4);
		int count = wrap(bytes).getInt(offset + 2);
		if (count < 0)
			throw new SignificantTransportProtocolException(String.format(
					"entry count must not be negative. It's value is: %d", count));

		HashMap<DataType, DataType> map = new HashMap<DataType, DataType>();
		// Entries start after the six header bytes. position advances by each parsed value's byte
		// length, so keys and values of varying size are read in sequence. For example, one entry
		// with a bool key and an int32 value adds 3 + 6 bytes, 15 bytes in all.
		int position = offset + TypeHeaderLength;
		for (int i = 0; i < count; i++)
		{
			DataType key = DataType.fromBytes(bytes, position);
			position += key.getByteLength();
			DataType value = DataType.fromBytes(bytes, position);
			position += value.getByteLength();
			map.put(key, value);
		}
		_value = map;

		// Returns the total number of bytes consumed from offset, which an enclosing parser adds
		// to its own position.
		return position - offset;
	}

	@SuppressWarnings("unchecked")
	@Override
	public byte[] toBytes() throws Throwable
	{
		HashMap<DataType, DataType> map = (HashMap<DataType, DataType>) _value;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(allocate(TypeDictionary, 4).putInt(map.size()).array());
		// Entries are written in HashMap iteration order, not in insertion order.
		for (Map.Entry<DataType, DataType> entry : map.entrySet())
		{
			out.write(entry.getKey().toBytes());
			out.write(entry.getValue().toBytes());
		}
		return out.toByteArray();
	}
}
