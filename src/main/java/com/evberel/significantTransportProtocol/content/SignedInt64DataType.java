/*
 * Reads and writes a signed 64-bit long as ten bytes: the little-endian type code, then the value
 * in eight little-endian bytes, both written through a buffer from allocate.
 */
package com.evberel.significantTransportProtocol.content;

public class SignedInt64DataType extends DataType
{
	public static final int TypeLength = 10;

	public SignedInt64DataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeSignedInt64);
	}

	public SignedInt64DataType(long value)
	{
		super(Long.valueOf(value));
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// 0-1 header 2-9 value
		checkAvailable(bytes, offset, 8);
		_value = Long.valueOf(wrap(bytes).getLong(offset + 2));

		return TypeLength;
	}

	@Override
	public byte[] toBytes()
	{
		return allocate(TypeSignedInt64, 8).putLong(((Long) _value).longValue()).array();
	}
}
