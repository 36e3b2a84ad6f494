/*
 * Carries one side's public key in the key exchange as two byte array values, x then y.
 * serializeTo and deserializeFrom keep that order, so changing one without the other swaps the
 * coordinates on the receiving side.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

/**
 * An ECDH (P-256) public key, as the big-endian bytes of its x and y coordinates.
 */
public class ExchangeEncryptionPublicKeyAccessoryData extends AbstractAccessoryData
{
	/**
	 * Set by the first constructor or, on receipt, by deserializeFrom called from the base
	 * constructor.
	 */
	private byte[] mEncryptionPublicKeyEllipticCurveX;
	private byte[] mEncryptionPublicKeyEllipticCurveY;

	public ExchangeEncryptionPublicKeyAccessoryData(byte[] x, byte[] y)
	{
		super(SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData);
		mEncryptionPublicKeyEllipticCurveX = x;
		mEncryptionPublicKeyEllipticCurveY = y;
	}

	public ExchangeEncryptionPublicKeyAccessoryData(byte[] serializedForm) throws Throwable
	{
		super(serializedForm, 0, SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData);
	}

	/**
	 * Returns the stored array itself, so writing into it changes this object.
	 */
	public byte[] getEncryptionPublicKeyEllipticCurveX()
	{
		return mEncryptionPublicKeyEllipticCurveX;
	}

	public byte[] getEncryptionPublicKeyEllipticCurveY()
	{
		return mEncryptionPublicKeyEllipticCurveY;
	}

	@Override
	public void serializeTo(ArrayList<DataType> data)
	{
		// A missing coordinate is sent as an empty byte array, so the payload always has two
		// values for the reader's two get calls.
		data.add(new ByteArrayDataType(mEncryptionPublicKeyEllipticCurveX != null ? mEncryptionPublicKeyEllipticCurveX : new byte[0]));
		data.add(new ByteArrayDataType(mEncryptionPublicKeyEllipticCurveY != null ? mEncryptionPublicKeyEllipticCurveY : new byte[0]));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index)
	{
		// A payload with fewer than two values throws IndexOutOfBoundsException here, and values
		// that are not byte arrays throw ClassCastException.
		mEncryptionPublicKeyEllipticCurveX = (byte[]) data.get(index++).getValue();
		mEncryptionPublicKeyEllipticCurveY = (byte[]) data.get(index++).getValue();
		return index;
	}
}
