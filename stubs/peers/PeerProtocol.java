/*
 * Stand-in peer support (not the desktop's code): the frame and value encodings that the
 * stand-in desktop and USB accessory peers speak, written from the app's
 * SOPLocalCommunication/SOPSocketCommunication (frames) and significantTransportProtocol
 * (typed values). Loopback and in-process use only.
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PeerProtocol
{
	// type codes of the typed values (little-endian int16 before each value)
	public static final short VOID = 0, BOOL = 1, UTF8 = 2, BYTES = 3, DICTIONARY = 4, INT8 = 7,
			INT32 = 9, INT64 = 10, FLOAT64 = 12;

	private PeerProtocol()
	{
	}

	/** One frame: 12-byte little-endian header (msg id, type, payload length), then the payload. */
	public static final class Frame
	{
		public final int msgId;
		public final int type;
		public final byte[] payload;

		public Frame(int msgId, int type, byte[] payload)
		{
			this.msgId = msgId;
			this.type = type;
			this.payload = payload;
		}
	}

	/** Writes header and payload in one write, as the phone's reader expects. */
	public static void writeFrame(OutputStream out, int msgId, int type, byte[] payload) throws IOException
	{
		ByteBuffer frame = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(msgId).putInt(type).putInt(payload.length).put(payload);
		out.write(frame.array());
		out.flush();
	}

	/** Reads one frame; null at the end of the stream. */
	public static Frame readFrame(InputStream in) throws IOException
	{
		byte[] header = new byte[12];
		if (!readFully(in, header))
			return null;
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int msgId = buffer.getInt(), type = buffer.getInt(), length = buffer.getInt();
		if (length < 0)
			throw new IOException("negative payload length " + length);
		byte[] payload = new byte[length];
		if (!readFully(in, payload))
			throw new EOFException("frame cut off");
		return new Frame(msgId, type, payload);
	}

	private static boolean readFully(InputStream in, byte[] target) throws IOException
	{
		int done = 0;
		while (done < target.length)
		{
			int read = in.read(target, done, target.length - done);
			if (read < 0)
			{
				if (done == 0)
					return false;
				throw new EOFException("stream ended inside a frame");
			}
			done += read;
		}
		return true;
	}

	/** Builds a run of typed values. */
	public static final class ValueWriter
	{
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

		private ValueWriter put(short type, ByteBuffer data)
		{
			byte[] code = {(byte) type, (byte) (type >> 8)};
			mOut.write(code, 0, 2);
			mOut.write(data.array(), 0, data.position());
			return this;
		}

		private static ByteBuffer buffer(int size)
		{
			return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		}

		public ValueWriter bool(boolean value)
		{
			return put(BOOL, buffer(1).put((byte) (value ? 1 : 0)));
		}

		public ValueWriter int32(int value)
		{
			return put(INT32, buffer(4).putInt(value));
		}

		public ValueWriter int64(long value)
		{
			return put(INT64, buffer(8).putLong(value));
		}

		public ValueWriter float64(double value)
		{
			return put(FLOAT64, buffer(8).putDouble(value));
		}

		public ValueWriter bytes(byte[] value)
		{
			return put(BYTES, buffer(4 + value.length).putInt(value.length).put(value));
		}

		public ValueWriter utf8(String value)
		{
			byte[] text = value.getBytes(StandardCharsets.UTF_8);
			return put(UTF8, buffer(4 + text.length).putInt(text.length).put(text));
		}

		/** A dictionary of UTF-8 keys and values. */
		public ValueWriter dictionary(Map<String, String> entries)
		{
			put(DICTIONARY, buffer(4).putInt(entries.size()));
			for (Map.Entry<String, String> entry : entries.entrySet())
				utf8(entry.getKey()).utf8(entry.getValue());
			return this;
		}

		public byte[] toBytes()
		{
			return mOut.toByteArray();
		}
	}

	/**
	 * Reads a run of typed values into Java values (Boolean, Byte, Integer, Long, Double, String,
	 * byte[], Map, null for void).
	 */
	public static List<Object> readValues(byte[] bytes) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		List<Object> values = new ArrayList<>();
		while (buffer.hasRemaining())
			values.add(readValue(buffer));
		return values;
	}

	private static Object readValue(ByteBuffer buffer) throws IOException
	{
		short type = buffer.getShort();
		switch (type)
		{
			case VOID:
				return null;
			case BOOL:
				return buffer.get() != 0;
			case INT8:
				return buffer.get();
			case INT32:
				return buffer.getInt();
			case INT64:
				return buffer.getLong();
			case FLOAT64:
				return buffer.getDouble();
			case UTF8:
			case BYTES:
				byte[] data = new byte[buffer.getInt()];
				buffer.get(data);
				return type == UTF8 ? new String(data, StandardCharsets.UTF_8) : data;
			case DICTIONARY:
				int count = buffer.getInt();
				Map<Object, Object> map = new LinkedHashMap<>();
				for (int i = 0; i < count; i++)
					map.put(readValue(buffer), readValue(buffer));
				return map;
			default:
				throw new IOException("unknown value type " + type);
		}
	}
}
