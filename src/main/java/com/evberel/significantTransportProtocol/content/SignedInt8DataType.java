/*
 * Encodes a signed 8-bit value as a three-byte record (a little-endian two-byte type code, then
 * the value byte) and reads the value back from a byte array at a given offset.
 */
package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SignedInt8DataType extends DataType
{
	public static final int TypeLength = 3;

	public SignedInt8DataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, TypeSignedInt8);
	}

	public SignedInt8DataType(byte value)
	{
		super(Byte.valueOf(value));
	}

	/**
	 * Only the byte at offset + 2 is read, and the two header bytes are skipped. The returned 3 is
	 * how far a caller must move to reach the next record.
	 */
	@Override
	protected int initWithBytes(byte[] bytes, int offset)
	{
		// 0-1 header 2 value
		_value = Byte.valueOf(bytes[offset + 2]);

		return TypeLength; // length of header + value
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuffer resultBytes = ByteBuffer.allocate(TypeLength);
		resultBytes.order(ByteOrder.LITTLE_ENDIAN);

		// With little-endian order, the low byte of the type code is written first, at index 0.
		resultBytes.putShort(TypeSignedInt8); // 2 bytes
		resultBytes.put(((Byte)_value).byteValue()); // 1 byte

		return resultBytes.array();
	}


}
