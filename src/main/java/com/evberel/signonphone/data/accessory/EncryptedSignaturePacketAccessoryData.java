package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signature.Packet;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.local.SOPAccessoryCommunicationEncryption;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * One pen packet, encrypted with the key agreed in the public key exchange. The plain packet is
 * PacketLength little-endian bytes: int32 x, int32 y, int16 z, int16 pressure, int32 time,
 * int16 azimuth, int8 elevation, int16 rotation (the field order of the container's full packing),
 * zero-padded to the AES block size by the encryption.
 */
public class EncryptedSignaturePacketAccessoryData extends AbstractAccessoryData
{
	public static final int PacketLength = 21;

	public byte[] mEncryptedPacket;

	public EncryptedSignaturePacketAccessoryData(Packet packet, SOPAccessoryCommunicationEncryption encryption)
	{
		super(SOPAccessoryType.EncryptedSignaturePacketAccessoryData);

		ByteBuffer plain = ByteBuffer.allocate(PacketLength).order(ByteOrder.LITTLE_ENDIAN);
		plain.putInt(packet.getX());
		plain.putInt(packet.getY());
		plain.putShort(packet.getZ());
		plain.putShort(packet.getPressure());
		plain.putInt(packet.getTime());
		plain.putShort(packet.getAzimuth());
		plain.put(packet.getElevationAngle());
		plain.putShort(packet.getPenRotation());

		mEncryptedPacket = encryption.encrypt(plain.array());
	}

	public EncryptedSignaturePacketAccessoryData(byte[] serializedForm) throws Throwable
	{
		super(serializedForm, 0, SOPAccessoryType.EncryptedSignaturePacketAccessoryData);
	}

	@Override
	public void serializeTo(ArrayList<DataType> data)
	{
		data.add(new ByteArrayDataType(mEncryptedPacket != null ? mEncryptedPacket : new byte[0]));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index)
	{
		mEncryptedPacket = (byte[]) data.get(index++).getValue();
		return index;
	}
}
