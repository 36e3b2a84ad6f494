/*
 * Stand-in for the desktop program that a SignOnPhone phone signs for over the LAN (the real
 * desktop software is not available). It announces itself over loopback UDP in the text that
 * SOPServerIdentifier reads ("<name>:<tcp port>"), accepts the phone's TCP connection and answers
 * Authenticate, GetTask, SetResult, Cancel and Disconnect frames with result (type 5) frames, as
 * SOPSocketCommunication and the JSON result parsers expect. The sign task is built from the files
 * it is given and always unlicensed, so the app encrypts the signature data with its demo
 * certificate (res/raw/democertificate.cer); the returned result is written to files, and the
 * signature data is decrypted when that certificate's private key is given
 * (stubs/keys/democertificate.key.pk8.pem). Loopback only; one task per run.
 *
 *   java -cp <classes and dependencies> peers.DesktopPeer --port 0 --name Desktop
 *        --background bg.png --area 100,200,300,100 --binding binding.xml
 *        --certificate cert.der [--key democertificate.key.pk8.pem] [--udp-port 5042] --out DIR
 */
package peers;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesktopPeer
{
	public static final int DEFAULT_UDP_PORT = 5042;
	static final int AUTHENTICATE = 0, DISCONNECT = 1, GET_TASK = 2, SET_RESULT = 3, CANCEL = 4, RESULT = 5;
	private static final long DOTNET_TICKS_AT_EPOCH = 621355968000000000L;

	private final String mName;
	private final int mRequestedPort;
	private final int mUdpPort;
	private final byte[] mBackgroundPng;
	private final int[] mSigningArea;
	private final String mBindingXml;
	private final byte[] mCertificateDer;
	private final PrivateKey mPrivateKey;
	private final File mOutDir;
	private final long mCreationTicks = System.currentTimeMillis() * 10000L + DOTNET_TICKS_AT_EPOCH;

	private volatile ServerSocket mServerSocket;
	private volatile DatagramSocket mUdpSocket;
	private volatile Socket mPhone;
	private volatile boolean mRunning;
	// "1" Active until the phone cancelled ("3" rejected); once the result came back the task has
	// no description any more, so the phone waits for the next one
	private volatile String mTaskState = "1";
	private volatile boolean mSigned;
	private volatile String mPhoneName;
	private final CountDownLatch mResultLatch = new CountDownLatch(1);

	/**
	 * @param port       TCP port, 0 for an ephemeral one
	 * @param udpPort    the UDP port the phone listens on for announcements (5042)
	 * @param signingArea x, y, width, height in pixels of the background image
	 * @param privateKey  the demo certificate's private key, or null to keep the result encrypted
	 */
	public DesktopPeer(String name, int port, int udpPort, byte[] backgroundPng, int[] signingArea,
			String bindingXml, byte[] certificateDer, PrivateKey privateKey, File outDir)
	{
		mName = name;
		mRequestedPort = port;
		mUdpPort = udpPort;
		mBackgroundPng = backgroundPng;
		mSigningArea = signingArea;
		mBindingXml = bindingXml;
		mCertificateDer = certificateDer;
		mPrivateKey = privateKey;
		mOutDir = outDir;
	}

	public synchronized void start() throws IOException
	{
		mOutDir.mkdirs();
		mServerSocket = new ServerSocket(mRequestedPort, 1, InetAddress.getLoopbackAddress());
		mUdpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		mRunning = true;
		startThread("DesktopPeer-announce", this::announce);
		startThread("DesktopPeer-accept", this::acceptPhones);
	}

	public synchronized void stop()
	{
		mRunning = false;
		closeQuietly(mServerSocket);
		closeQuietly(mPhone);
		if (mUdpSocket != null)
			mUdpSocket.close();
	}

	public int getPort()
	{
		return mServerSocket.getLocalPort();
	}

	/** The text announced over UDP. */
	public String getAnnouncement()
	{
		return mName + ":" + getPort();
	}

	/** The name the phone authenticated with, or null. */
	public String getPhoneName()
	{
		return mPhoneName;
	}

	/** The SetResult request as the phone sent it (JSON). */
	public File getResultFile()
	{
		return new File(mOutDir, "result.json");
	}

	/** The decrypted SignatureDataContainer XML (written only when the private key was given). */
	public File getSignatureDataFile()
	{
		return new File(mOutDir, "signature-data.xml");
	}

	public boolean awaitResult(long timeout, TimeUnit unit) throws InterruptedException
	{
		return mResultLatch.await(timeout, unit);
	}

	private void announce()
	{
		byte[] message = getAnnouncement().getBytes(StandardCharsets.UTF_8);
		while (mRunning)
		{
			try
			{
				mUdpSocket.send(new DatagramPacket(message, message.length,
						InetAddress.getLoopbackAddress(), mUdpPort));
				Thread.sleep(1000);
			}
			catch (IOException | InterruptedException e)
			{
				if (mRunning)
					log("announce failed: " + e);
				return;
			}
		}
	}

	private void acceptPhones()
	{
		while (mRunning)
		{
			try (Socket phone = mServerSocket.accept())
			{
				mPhone = phone;
				log("phone connected from " + phone.getRemoteSocketAddress());
				serve(phone.getInputStream(), phone.getOutputStream());
				log("phone disconnected");
			}
			catch (IOException e)
			{
				if (mRunning)
					log("connection ended: " + e);
			}
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException
	{
		PeerProtocol.Frame frame;
		while ((frame = PeerProtocol.readFrame(in)) != null)
		{
			String request = new String(frame.payload, StandardCharsets.UTF_8);
			String reply;
			switch (frame.type)
			{
				case AUTHENTICATE:
					mPhoneName = request;
					reply = "accept";
					break;
				case GET_TASK:
					reply = getTask(request);
					break;
				case SET_RESULT:
					reply = setResult(request);
					break;
				case CANCEL:
					mTaskState = "3";
					reply = "{\"Success\":true}";
					break;
				case DISCONNECT:
					reply = "";
					break;
				default:
					log("unknown frame type " + frame.type);
					continue;
			}
			log("request " + frame.type + " (msg " + frame.msgId + ") answered");
			PeerProtocol.writeFrame(out, frame.msgId, RESULT, reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	String getTask(String request)
	{
		try
		{
			boolean returnDescription = new JSONObject(request).optBoolean("returnDescription");
			JSONObject result = new JSONObject().put("TaskState", mTaskState);
			if ("1".equals(mTaskState))
			{
				result.put("HasDescription", !mSigned).put("CreationTicks", mCreationTicks);
				if (returnDescription && !mSigned)
				{
					JSONObject area = new JSONObject()
							.put("X", String.valueOf(mSigningArea[0])).put("Y", String.valueOf(mSigningArea[1]))
							.put("Width", String.valueOf(mSigningArea[2])).put("Height", String.valueOf(mSigningArea[3]));
					result.put("Description", new JSONObject()
							.put("IsLicensed", false)
							.put("BiometricEncryptionCertificate", Base64.getEncoder().encodeToString(mCertificateDer))
							.put("SigningBackgroundImage", Base64.getEncoder().encodeToString(mBackgroundPng))
							.put("SigningAreaInPixelsFromUpperLeft", area)
							.put("BindingXml", mBindingXml));
				}
			}
			return new JSONObject().put("Success", true).put("Result", result).toString();
		}
		catch (JSONException e)
		{
			return error("InvalidRequest", e.getMessage());
		}
	}

	String setResult(String request)
	{
		try
		{
			JSONObject json = new JSONObject(request);
			JSONObject result = json.getJSONObject("signTaskResult");
			if (json.getLong("creationTicks") != mCreationTicks)
				return error("TaskChanged", "creationTicks does not match the task");

			Files.write(getResultFile().toPath(), request.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(mOutDir, "signature.png").toPath(),
					Base64.getMimeDecoder().decode(result.getString("SignatureImage")));
			String container = result.getString("EncryptedSignatureDataContainerXml");
			Files.write(new File(mOutDir, "encrypted-container.xml").toPath(), container.getBytes(StandardCharsets.UTF_8));
			if (mPrivateKey != null)
				Files.write(getSignatureDataFile().toPath(), decryptContainer(container, mPrivateKey));

			mSigned = true;
			mResultLatch.countDown();
			return "{\"Success\":true}";
		}
		catch (Exception e)
		{
			log("result rejected: " + e);
			return error("InvalidResult", String.valueOf(e.getMessage()));
		}
	}

	private static String error(String code, String message)
	{
		try
		{
			return new JSONObject().put("Success", false)
					.put("Error", new JSONObject().put("Code", code).put("Message", message)).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts an EncryptedSignatureDataContainer: the RSA (PKCS#1) session block holds the AES
	 * key followed by the 16-byte IV; the data is AES/CBC with PKCS#7 padding.
	 */
	public static byte[] decryptContainer(String containerXml, PrivateKey privateKey) throws Exception
	{
		Document doc = new SAXBuilder().build(new StringReader(containerXml));
		Element root = doc.getRootElement();
		Element sessionKey = root.getChild("EncryptedSessionKey");
		Element data = root.getChild("EncryptedData");
		int keyBytes = Integer.parseInt(data.getAttributeValue("KeySize")) / 8;

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] session = rsa.doFinal(Base64.getMimeDecoder().decode(sessionKey.getTextTrim()));

		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session, 0, keyBytes, "AES"),
				new IvParameterSpec(session, keyBytes, 16));
		return aes.doFinal(Base64.getMimeDecoder().decode(data.getTextTrim()));
	}

	/** A certificate file (DER or PEM) as DER bytes. */
	public static byte[] readCertificateDer(File file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)).getEncoded();
	}

	/** An RSA private key file: PKCS#8 or PKCS#1, PEM or DER. */
	public static PrivateKey readPrivateKey(File file) throws Exception
	{
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		boolean pkcs1 = text.contains("BEGIN RSA PRIVATE KEY");
		byte[] der = text.contains("-----BEGIN")
				? Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""))
				: Files.readAllBytes(file.toPath());
		KeyFactory factory = KeyFactory.getInstance("RSA");
		if (!pkcs1)
			return factory.generatePrivate(new PKCS8EncodedKeySpec(der));

		org.spongycastle.asn1.pkcs.RSAPrivateKey key = org.spongycastle.asn1.pkcs.RSAPrivateKey.getInstance(der);
		return factory.generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
				key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(),
				key.getExponent2(), key.getCoefficient()));
	}

	static int[] parseArea(String text)
	{
		String[] parts = text.split(",");
		int[] area = new int[4];
		for (int i = 0; i < 4; i++)
			area[i] = Integer.parseInt(parts[i].trim());
		return area;
	}

	private static void startThread(String name, Runnable runnable)
	{
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable)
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

	static void log(String message)
	{
		System.out.println("[peer] " + message);
	}

	public static void main(String[] args) throws Exception
	{
		java.util.Map<String, String> options = PeerOptions.parse(args);
		File out = new File(PeerOptions.require(options, "--out"));
		DesktopPeer peer = new DesktopPeer(
				options.getOrDefault("--name", "Desktop"),
				Integer.parseInt(options.getOrDefault("--port", "0")),
				Integer.parseInt(options.getOrDefault("--udp-port", String.valueOf(DEFAULT_UDP_PORT))),
				Files.readAllBytes(new File(PeerOptions.require(options, "--background")).toPath()),
				parseArea(options.getOrDefault("--area", "0,0,400,200")),
				new String(Files.readAllBytes(new File(PeerOptions.require(options, "--binding")).toPath()), StandardCharsets.UTF_8).trim(),
				readCertificateDer(new File(PeerOptions.require(options, "--certificate"))),
				options.containsKey("--key") ? readPrivateKey(new File(options.get("--key"))) : null,
				out);
		peer.start();
		log("announcing '" + peer.getAnnouncement() + "' to 127.0.0.1:" + options.getOrDefault("--udp-port", "5042")
				+ "; results go to " + out.getAbsolutePath());
		peer.awaitResult(Long.MAX_VALUE, TimeUnit.DAYS);
		log("result written to " + peer.getResultFile());
		Thread.sleep(3000); // answer the phone's next polls (no task waiting) before leaving
		peer.stop();
	}
}
