/*
 * Base of the typed protocol values, where each value starts with a two-byte little-endian type
 * code followed by its data. fromBytes peeks at the code and hands the same array and offset to
 * the matching subclass constructor. That constructor checks the code again and runs the
 * subclass's initWithBytes. The byte count initWithBytes returns is kept, so callers such as
 * dictionary parsing can step to the next value. For example, the int32 value 5 is the six bytes
 * 09 00 05 00 00 00.
 */
package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One typed value of the SIGNificant Transport Protocol: a little-endian int16 type code followed
 * by the type's data. Subclasses read their data in initWithBytes and write code and data in
 * toBytes.
 */
public abstract class DataType
{
	public static final short TypeVoid = 0;
	public static final short TypeBool = 1;
	public static final short TypeUtf8String = 2;
	public static final short TypeByteArray = 3;
	public static final short TypeDictionary = 4;
	public static final short TypeSignedInt8 = 7;
	public static final short TypeSignedInt32 = 9;
	public static final short TypeSignedInt64 = 10;
	public static final short TypeSignedFloat64 = 12;

	protected Object _value;

	// number of bytes (type code included) this value took when it was read
	private int mByteLength;

	protected DataType(Object value)
	{
		_value = value;
	}

	protected DataType(byte[] bytes, int offset, short typeCode) throws Throwable
	{
		short found = readTypeCode(bytes, offset);
		if (found != typeCode)
			throw new SignificantTransportProtocolException(String.format(
					"Expected type code %d but found %d at offset %d", typeCode, found, offset));

		// initWithBytes is called from this constructor, so it runs before any field initializer
		// of the subclass.
		mByteLength = initWithBytes(bytes, offset);
	}

	public Object getValue()
	{
		return _value;
	}

	public int getByteLength()
	{
		return mByteLength;
	}

	protected abstract int initWithBytes(byte[] bytes, int offset) throws Throwable;

	public abstract byte[] toBytes() throws Throwable;

	/**
	 * Reads the value that starts at offset, whatever its type.
	 */
	public static DataType fromBytes(byte[] bytes, int offset) throws Throwable
	{
		switch (readTypeCode(bytes, offset))
		{
			case TypeVoid:
				return new VoidDataType(bytes, offset);
			case TypeBool:
				return new BoolDataType(bytes, offset);
			case TypeUtf8String:
				return new Utf8StringDataType(bytes, offset);
			case TypeByteArray:
				return new ByteArrayDataType(bytes, offset);
			case TypeDictionary:
				return new DictionaryDataType(bytes, offset);
			case TypeSignedInt8:
				return new SignedInt8DataType(bytes, offset);
			case TypeSignedInt32:
				return new SignedInt32DataType(bytes, offset);
			case TypeSignedInt64:
				return new SignedInt64DataType(bytes, offset);
			case TypeSignedFloat64:
				return new SignedFloat64DataType(bytes, offset);
			default:
				throw new SignificantTransportProtocolException(String.format(
						"Unknown type code %d at offset %d", readTypeCode(bytes, offset), offset));
		}
	}

	private static short readTypeCode(byte[] bytes, int offset) throws SignificantTransportProtocolException
	{
		// The offset + 2 check guarantees that both type-code bytes lie inside the array.
		if (bytes == null || offset < 0 || offset + 2 > bytes.length)
			throw new SignificantTransportProtocolException("No type code at offset " + offset);

		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(offset);
	}

	/**
	 * Checks that count bytes of data follow the type code at offset.
	 */
	static void checkAvailable(byte[] bytes, int offset, int count) throws SignificantTransportProtocolException
	{
		// count is the number of data bytes after the two code bytes. With a 6-byte array and
		// offset 0, count 4 passes, but at offset 1 only 3 bytes remain and the check throws.
		if (count < 0 || count > bytes.length - offset - 2)
			throw new SignificantTransportProtocolException(String.format(
					"Value at offset %d needs %d bytes, available: %d", offset, count, bytes.length - offset - 2));
	}

	static ByteBuffer allocate(short typeCode, int dataLength)
	{
		// The type code is already written, so callers put exactly dataLength bytes and take
		// array(), the whole backing buffer.
		ByteBuffer buffer = ByteBuffer.allocate(2 + dataLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(typeCode);
		return buffer;
	}

	static ByteBuffer wrap(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
