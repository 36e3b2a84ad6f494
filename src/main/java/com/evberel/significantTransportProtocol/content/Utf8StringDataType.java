/*
 * Encodes a string as a six-byte header (a two-byte type code and a four-byte little-endian byte
 * count) followed by its UTF-8 bytes, and decodes that record from an offset. FromList and ToList
 * carry a list of strings inside one such value by joining and splitting on a fixed separator.
 */
package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class Utf8StringDataType extends DataType
{
	public static final int TypeHeaderLength = 6;
	/**
	 * split treats this as a regular expression, but it holds no metacharacters, so it matches
	 * literally.
	 */
	private static final String sListEntrySeparator = "#%#";

	public Utf8StringDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeUtf8String);
	}

	public Utf8StringDataType(String value)
	{
		super(value);
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// The wrapped buffer keeps the indices of the whole array. Absolute reads therefore use
		// offset + 2 and offset + 6, not 2 and 6, and an array shorter than offset + 6 makes
		// getInt throw.
		ByteBuffer wrapper = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
		wrapper.order(ByteOrder.LITTLE_ENDIAN);
		// 0-1 header 2-5 content length
		int contentLength = wrapper.getInt(offset + 2);

		if (contentLength < 0)
			throw new SignificantTransportProtocolException(String.format(
					"contentLength must not be negative. It's value is: %d", contentLength));

		// After this call, remaining() counts only the bytes after the header. For example, a
		// 10-byte array at offset 0 leaves 4 bytes, so a contentLength of 5 is rejected.
		wrapper.position(offset + TypeHeaderLength);

		if (contentLength > wrapper.remaining())
			throw new SignificantTransportProtocolException(String.format(
					"contentLength exceeds the available data. It's value is: %d, available: %d", contentLength,
					wrapper.remaining()));

		byte[] payloadBytes = new byte[contentLength];
		wrapper.get(payloadBytes, 0, contentLength);
		_value = new String(payloadBytes, "UTF-8");

		// Returns the record's total size, so header 6 plus 4 content bytes gives 10.
		return (TypeHeaderLength + contentLength);
	}

	@Override
	public byte[] toBytes() throws Throwable
	{
		// The byte count is taken from the encoded bytes, not the character count, so multi-byte
		// characters are counted correctly.
		byte[] contentBytes = ((String) _value).getBytes("UTF-8");
		ByteBuffer resultBytes = ByteBuffer.allocate(TypeHeaderLength + contentBytes.length);
		resultBytes.order(ByteOrder.LITTLE_ENDIAN);

		resultBytes.putShort(TypeUtf8String); // 2 bytes
		resultBytes.putInt(contentBytes.length); // 4 bytes
		resultBytes.put(contentBytes);

		return resultBytes.array();
	}

	/**
	 * A null list gives null, and an empty list gives an empty string. The separator is added only
	 * once the builder holds text, so a leading empty entry leaves no trace: ["", "b"] becomes
	 * "b", while ["a", "", "b"] becomes "a#%##%#b".
	 */
	public static Utf8StringDataType FromList(ArrayList<String> list)
	{
        if(list == null)
		    return null;

		StringBuilder builder = new StringBuilder();
		for(String entry : list)
		{
			if(builder.length() > 0)
				builder.append(sListEntrySeparator);

			builder.append(entry);
		}

		return new Utf8StringDataType(builder.toString());
	}

	public ArrayList<String> ToList()
	{
		if(_value instanceof String)
		{
			String value = (String)_value;
			// A non-String or empty value yields a new empty list. Otherwise split with limit -1
			// keeps trailing empty entries, so "a#%#" gives ["a", ""].
			if(value == null || value.length() <= 0)
				return new ArrayList<String>();
			else
				return new ArrayList<String>(Arrays.asList(value.split(sListEntrySeparator, -1)));
		}
		else
			return new ArrayList<String>();
	}
}
