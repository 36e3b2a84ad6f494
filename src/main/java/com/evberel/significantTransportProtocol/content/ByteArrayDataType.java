/*
 * Reads and writes a byte array as the type code, a little-endian int32 length, then that many
 * bytes. With three content bytes the value takes 2 + 4 + 3 = 9 bytes, which is the number
 * initWithBytes returns.
 */
package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

public class ByteArrayDataType extends DataType
{
	public static final int TypeHeaderLength = 6;

	public ByteArrayDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeByteArray);
	}

	public ByteArrayDataType(byte[] value)
	{
		super(value);
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// 0-1 header 2-5 content length, then the content
		checkAvailable(bytes, offset, 4);
		int contentLength = wrap(bytes).getInt(offset + 2);
		// A negative length is rejected before any allocation, so it never reaches new byte[] or
		// the availability check that follows.
		if (contentLength < 0)
			throw new SignificantTransportProtocolException(String.format(
					"contentLength must not be negative. It's value is: %d", contentLength));
		checkAvailable(bytes, offset, 4 + contentLength);

		byte[] content = new byte[contentLength];
		System.arraycopy(bytes, offset + TypeHeaderLength, content, 0, contentLength);
		_value = content;

		return TypeHeaderLength + contentLength;
	}

	@Override
	public byte[] toBytes()
	{
		byte[] content = (byte[]) _value;
		return allocate(TypeByteArray, 4 + content.length).putInt(content.length).put(content).array();
	}
}
