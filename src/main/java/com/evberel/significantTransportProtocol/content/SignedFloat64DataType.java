/*
 * Reads and writes a double as ten bytes: the type code, then the eight-byte IEEE 754 value. Both
 * go through a ByteBuffer set to little-endian order.
 */
package com.evberel.significantTransportProtocol.content;

public class SignedFloat64DataType extends DataType
{
	public static final int TypeLength = 10;

	public SignedFloat64DataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeSignedFloat64);
	}

	public SignedFloat64DataType(double value)
	{
		super(Double.valueOf(value));
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset) throws Throwable
	{
		// 0-1 header 2-9 IEEE 754 value
		checkAvailable(bytes, offset, 8);
		_value = Double.valueOf(wrap(bytes).getDouble(offset + 2));

		return TypeLength;
	}

	@Override
	public byte[] toBytes()
	{
		return allocate(TypeSignedFloat64, 8).putDouble(((Double) _value).doubleValue()).array();
	}
}
