/*
 * Reads and writes a boolean as three bytes: the little-endian type code, then one byte that is 1
 * for true and 0 for false. On reading, any nonzero byte counts as true.
 */
package com.evberel.significantTransportProtocol.content;

public class BoolDataType extends DataType
{
	public static final int TypeLength = 3;

	public BoolDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeBool);
	}

	public BoolDataType(boolean value)
	{
		super(Boolean.valueOf(value));
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// 0-1 header 2 value (0 = false)
		checkAvailable(bytes, offset, 1);
		_value = Boolean.valueOf(bytes[offset + 2] != 0);

		return TypeLength;
	}

	@Override
	public byte[] toBytes()
	{
		return allocate(TypeBool, 1).put((byte) (((Boolean) _value).booleanValue() ? 1 : 0)).array();
	}
}
