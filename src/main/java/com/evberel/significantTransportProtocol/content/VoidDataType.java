package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoidDataType extends DataType
{
	public static final int TypeLength = 2;

	public VoidDataType(byte[] bytes, int offset) throws Throwable
	{
		super(bytes, offset, (short) 0);
	}

	public VoidDataType()
	{
		super(null);
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuffer resultBytes = ByteBuffer.allocate(TypeLength);
		resultBytes.order(ByteOrder.LITTLE_ENDIAN);

		resultBytes.putShort((short) 0); // 2 bytes

		return resultBytes.array();
	}

	@Override
	protected int initWithBytes(byte[] bytes, int offset)
	{
		return TypeLength;
	}
}
