/*
 * Represents an entry with no value: it encodes as the two-byte little-endian type code alone, and
 * decoding consumes just those two bytes.
 */
package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoidDataType extends DataType
{
	public static final int TypeLength = 2;

	public VoidDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeVoid);
	}

	public VoidDataType()
	{
		// The held value is null, since there is nothing to carry.
		super(null);
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuffer resultBytes = ByteBuffer.allocate(TypeLength);
		resultBytes.order(ByteOrder.LITTLE_ENDIAN);

		resultBytes.putShort(TypeVoid); // 2 bytes

		return resultBytes.array();
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset)
	{
		// Nothing is read, and reporting 2 lets the caller step past the type code.
		return TypeLength;
	}
}
