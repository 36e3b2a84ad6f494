/*
 * Stand-in for the USB host program that drives a SignOnPhone phone connected as an Android Open
 * Accessory (the real host software and a USB link are not available). It is the other end of the
 * accessory stream that SOPAccessoryCommunication reads from UsbManager.openAccessory: it
 * exchanges P-256 ECDH public keys (the shared secret is the AES-256 key, AES/ECB with zero
 * padding, as SOPAccessoryCommunicationEncryption does), asks for the device information, sends a
 * signature task and collects the encrypted pen packets and clicked areas, which it writes to
 * files. It can click areas on the phone (Accept, Cancel, Retry).
 *
 * The two ends are a Unix-domain socket pair on this machine. In a Robolectric test,
 * getPhoneEnd() is what a UsbManager shadow's openAccessory returns; as a program it waits for
 * the phone end to connect to the socket file:
 *   java -cp <classes and dependencies> peers.AccessoryPeer --socket /tmp/sop-accessory.sock
 *        --background bg.png --area 100,200,300,100 --binding binding.xml --certificate cert.der --out DIR
 */
package peers;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public class AccessoryPeer
{
	static final int DEVICE_INFORMATION = 0, SIGNATURE_TASK = 1, EXCHANGE_PUBLIC_KEY = 2,
			ENCRYPTED_SIGNATURE_PACKET = 3, CLICKABLE_AREA_CLICKED = 4;

	/** What the peer sends as the signature task (SignatureTaskAccessoryData's field order), always unlicensed. */
	public static class Task
	{
		public byte[] backgroundPng = new byte[0];
		public byte[] certificateDer = new byte[0];
		public Map<String, String> texts = new LinkedHashMap<>();
		public double[] documentArea = {0, 0, 0, 0};
		public double[] signatureArea = {0, 0, 400, 200};
		public int positioning;
		public int strokeColor = 0xFF000080;
		public int strokeThickness = 3;
		public String bindingXml = "<TransactionBinding><TransactionIdentifier>peer</TransactionIdentifier></TransactionBinding>";
		/** clickable areas: name, needs signature data */
		public Map<String, Boolean> clickableAreas = new LinkedHashMap<>();
		public long noUserInteractionTimeout;
		public long signatureFinishedTimeout;
	}

	private final Task mTask;
	private final File mOutDir;
	private final File mSocketFile;
	private ServerSocketChannel mServer;
	private SocketChannel mPhoneEnd;
	private SocketChannel mPeerEnd;
	private OutputStream mOut;
	private Thread mThread;
	private int mNextMsgId;
	private volatile boolean mRunning;
	private volatile Cipher mDecryptor;
	private volatile List<Object> mDeviceInformation;
	private final List<int[]> mPackets = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mClickedAreas = Collections.synchronizedList(new ArrayList<>());
	private final Object mReplyLock = new Object();
	private PeerProtocol.Frame mLastReply;

	/**
	 * @param socketFile the Unix-domain socket file, or null for a temporary one
	 */
	public AccessoryPeer(Task task, File outDir, File socketFile)
	{
		mTask = task;
		mOutDir = outDir;
		mSocketFile = socketFile;
	}

	/**
	 * Opens the socket pair; the phone end is then available from getPhoneEnd(). Call
	 * startConversation() once the phone reads from it.
	 */
	public synchronized void open() throws IOException
	{
		mOutDir.mkdirs();
		File socketFile = mSocketFile != null ? mSocketFile : new File(Files.createTempDirectory("sop-accessory").toFile(), "accessory.sock");
		socketFile.delete();
		mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		mServer.bind(UnixDomainSocketAddress.of(socketFile.toPath()));
		if (mSocketFile == null)
		{
			mPhoneEnd = SocketChannel.open(UnixDomainSocketAddress.of(socketFile.toPath()));
			mPeerEnd = mServer.accept();
			socketFile.delete();
		}
	}

	/**
	 * The phone's end of the stream as the ParcelFileDescriptor that UsbManager.openAccessory
	 * returns.
	 */
	public ParcelFileDescriptor getPhoneEnd() throws IOException
	{
		return new ParcelFileDescriptor(fileDescriptorOf(mPhoneEnd));
	}

	/**
	 * Starts exchanging keys, asking for the device information and sending the task; then
	 * collects packets and clicks until stop() or the end of the stream.
	 */
	public synchronized void startConversation()
	{
		mRunning = true;
		mThread = new Thread(this::converse, "AccessoryPeer");
		mThread.setDaemon(true);
		mThread.start();
	}

	public synchronized void stop()
	{
		mRunning = false;
		for (java.io.Closeable closeable : Arrays.asList(mPeerEnd, mPhoneEnd, mServer))
		{
			try
			{
				if (closeable != null)
					closeable.close();
			}
			catch (IOException ignored)
			{
			}
		}
		if (mSocketFile != null)
			mSocketFile.delete();
	}

	/** Clicks an area on the phone, e.g. "Accept", "Cancel" or "Retry". */
	public void clickArea(String name) throws IOException
	{
		send(nextMsgId(), CLICKABLE_AREA_CLICKED, new PeerProtocol.ValueWriter().utf8(name).bool(false).toBytes());
	}

	/** The phone's DeviceInformation as its typed values in order, or null before it came. */
	public List<Object> getDeviceInformation()
	{
		return mDeviceInformation;
	}

	/** Decrypted pen packets: x, y, z, pressure, time, azimuth, elevation, rotation. */
	public List<int[]> getPackets()
	{
		return new ArrayList<>(mPackets);
	}

	public List<String> getClickedAreas()
	{
		return new ArrayList<>(mClickedAreas);
	}

	public boolean isEncryptionReady()
	{
		return mDecryptor != null;
	}

	/** Waits until the phone clicked the named area. */
	public boolean awaitClick(String name, long timeout, TimeUnit unit) throws InterruptedException
	{
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!mClickedAreas.contains(name))
		{
			if (System.nanoTime() - deadline > 0)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	public File getPacketsFile()
	{
		return new File(mOutDir, "packets.txt");
	}

	public File getClicksFile()
	{
		return new File(mOutDir, "clicks.txt");
	}

	private void converse()
	{
		try
		{
			if (mPeerEnd == null)
			{
				DesktopPeer.log("waiting for the phone end on " + mSocketFile);
				mPeerEnd = mServer.accept();
			}
			// plain streams on the descriptor: a blocking channel's streams lock each other out
			FileDescriptor peerFd = fileDescriptorOf(mPeerEnd);
			mOut = new FileOutputStream(peerFd);
			InputStream in = new FileInputStream(peerFd);
			Thread reader = new Thread(() -> read(in), "AccessoryPeer-reader");
			reader.setDaemon(true);
			reader.start();

			// 1. key exchange: the phone answers with the same msg id and its own key
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair keyPair = generator.generateKeyPair();
			ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
			int msgId = nextMsgId();
			send(msgId, EXCHANGE_PUBLIC_KEY, new PeerProtocol.ValueWriter()
					.bytes(unsigned(point.getAffineX())).bytes(unsigned(point.getAffineY())).toBytes());
			List<Object> phoneKey = PeerProtocol.readValues(awaitReply(msgId, EXCHANGE_PUBLIC_KEY).payload);
			agreeKey(keyPair, (byte[]) phoneKey.get(0), (byte[]) phoneKey.get(1));
			DesktopPeer.log("keys exchanged");

			// 2. device information
			msgId = nextMsgId();
			send(msgId, DEVICE_INFORMATION, new byte[0]);
			mDeviceInformation = PeerProtocol.readValues(awaitReply(msgId, DEVICE_INFORMATION).payload);
			Files.write(new File(mOutDir, "device-information.txt").toPath(),
					String.valueOf(mDeviceInformation).getBytes(StandardCharsets.UTF_8));
			DesktopPeer.log("device information: " + mDeviceInformation);

			// 3. the task
			send(nextMsgId(), SIGNATURE_TASK, taskBytes(mTask));
			DesktopPeer.log("signature task sent");
		}
		catch (Exception e)
		{
			if (mRunning)
				DesktopPeer.log("accessory conversation failed: " + e);
		}
	}

	static byte[] taskBytes(Task task)
	{
		PeerProtocol.ValueWriter writer = new PeerProtocol.ValueWriter()
				.bytes(task.backgroundPng).bytes(task.certificateDer).dictionary(task.texts);
		for (double value : task.documentArea)
			writer.float64(value);
		for (double value : task.signatureArea)
			writer.float64(value);
		writer.int32(task.positioning).int32(task.strokeColor).int32(task.strokeThickness)
				.utf8(task.bindingXml).bool(false).int32(task.clickableAreas.size());
		for (Map.Entry<String, Boolean> area : task.clickableAreas.entrySet())
			writer.utf8(area.getKey()).bool(area.getValue());
		return writer.int64(task.noUserInteractionTimeout).int64(task.signatureFinishedTimeout).toBytes();
	}

	private void read(InputStream in)
	{
		try
		{
			PeerProtocol.Frame frame;
			while (mRunning && (frame = PeerProtocol.readFrame(in)) != null)
			{
				switch (frame.type)
				{
					case ENCRYPTED_SIGNATURE_PACKET:
						byte[] encrypted = (byte[]) PeerProtocol.readValues(frame.payload).get(0);
						int[] packet = decodePacket(mDecryptor.doFinal(encrypted));
						mPackets.add(packet);
						append(getPacketsFile(), Arrays.toString(packet));
						break;
					case CLICKABLE_AREA_CLICKED:
						String name = (String) PeerProtocol.readValues(frame.payload).get(0);
						mClickedAreas.add(name);
						append(getClicksFile(), name);
						DesktopPeer.log("phone clicked " + name);
						break;
					default:
						synchronized (mReplyLock)
						{
							mLastReply = frame;
							mReplyLock.notifyAll();
						}
				}
			}
		}
		catch (Exception e)
		{
			if (mRunning)
				DesktopPeer.log("accessory stream ended: " + e);
		}
	}

	/** The 21-byte little-endian packet of EncryptedSignaturePacketAccessoryData. */
	static int[] decodePacket(byte[] plain)
	{
		ByteBuffer buffer = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
		return new int[]{buffer.getInt(), buffer.getInt(), buffer.getShort(), buffer.getShort(),
				buffer.getInt(), buffer.getShort(), buffer.get(), buffer.getShort()};
	}

	private PeerProtocol.Frame awaitReply(int msgId, int type) throws InterruptedException, IOException
	{
		long deadline = System.currentTimeMillis() + 30000;
		synchronized (mReplyLock)
		{
			while (mLastReply == null || mLastReply.msgId != msgId || mLastReply.type != type)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0 || !mRunning)
					throw new IOException("no reply to frame " + msgId + " (type " + type + ")");
				mReplyLock.wait(left);
			}
			return mLastReply;
		}
	}

	private void agreeKey(KeyPair keyPair, byte[] x, byte[] y) throws Exception
	{
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
		PublicKey phoneKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
				new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));

		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(keyPair.getPrivate());
		agreement.doPhase(phoneKey, true);
		SecretKeySpec key = new SecretKeySpec(agreement.generateSecret(), "AES");

		Cipher decryptor = Cipher.getInstance("AES/ECB/NoPadding");
		decryptor.init(Cipher.DECRYPT_MODE, key);
		mDecryptor = decryptor;
	}

	private static byte[] unsigned(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private synchronized int nextMsgId()
	{
		return ++mNextMsgId;
	}

	private void send(int msgId, int type, byte[] payload) throws IOException
	{
		synchronized (this)
		{
			PeerProtocol.writeFrame(mOut, msgId, type, payload);
		}
	}

	private static void append(File file, String line) throws IOException
	{
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * The FileDescriptor of a socket channel (the JDK keeps it in a private field, read here
	 * through sun.misc.Unsafe so that no --add-opens is needed).
	 */
	static FileDescriptor fileDescriptorOf(SocketChannel channel) throws IOException
	{
		try
		{
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Field fd = channel.getClass().getDeclaredField("fd");
			long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, fd);
			return (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, channel, offset);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IOException("cannot reach the socket's file descriptor", e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = PeerOptions.parse(args);
		Task task = new Task();
		task.backgroundPng = Files.readAllBytes(new File(PeerOptions.require(options, "--background")).toPath());
		task.certificateDer = DesktopPeer.readCertificateDer(new File(PeerOptions.require(options, "--certificate")));
		task.bindingXml = new String(Files.readAllBytes(new File(PeerOptions.require(options, "--binding")).toPath()), StandardCharsets.UTF_8).trim();
		int[] area = DesktopPeer.parseArea(options.getOrDefault("--area", "0,0,400,200"));
		task.signatureArea = new double[]{area[0], area[1], area[2], area[3]};
		AccessoryPeer peer = new AccessoryPeer(task, new File(PeerOptions.require(options, "--out")),
				new File(PeerOptions.require(options, "--socket")));
		peer.open();
		peer.startConversation();
		peer.awaitClick("Accept", Long.MAX_VALUE / 2, TimeUnit.MILLISECONDS);
		DesktopPeer.log(peer.getPackets().size() + " packets written to " + peer.getPacketsFile());
		peer.stop();
	}
}
