/*
 * Reads and writes a signed 32-bit int as six bytes: the little-endian type code, then the value
 * in four little-endian bytes. For example, 5 is stored as 09 00 05 00 00 00.
 */
package com.evberel.significantTransportProtocol.content;

public class SignedInt32DataType extends DataType
{
	public static final int TypeLength = 6;

	public SignedInt32DataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeSignedInt32);
	}

	public SignedInt32DataType(int value)
	{
		super(Integer.valueOf(value));
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// 0-1 header 2-5 value
		checkAvailable(bytes, offset, 4);
		_value = Integer.valueOf(wrap(bytes).getInt(offset + 2));

		return TypeLength;
	}

	@Override
	public byte[] toBytes()
	{
		return allocate(TypeSignedInt32, 4).putInt(((Integer) _value).intValue()).array();
	}
}
