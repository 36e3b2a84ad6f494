/*
 * Holds one captured handwritten signature (device information, an array of pen packets and an
 * optional binding) and moves it between forms: an Android Parcel, an XML document, a
 * hybrid-encrypted wrapper and a file written through FileHandler. For XML, toJDomDocument calls
 * PackSignature, which writes every packet into a fixed-width byte record and Base64-encodes the
 * result. FromXmlElement reverses this with UnPackSignature. Encrypt first builds the same XML,
 * encrypts it with a fresh AES session key, then encrypts that key plus its IV with the RSA public
 * key of a chosen X.509 certificate. normalizeSignatureData flips Y coordinates in place, and the
 * mNormalized flag keeps that flip from being applied twice.
 */
package com.evberel.signature;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.IBindingType;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;
import org.kobjects.base64.Base64;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Travels between Android components through CREATOR and writeToParcel, and to disk through
 * FileHandler in save2File and loadFromFile.
 */
public class SignatureDataContainer implements Parcelable, Serializable {

	/**
	 * The version attribute name and value are set on the root element and again on the
	 * SignatureData element.
	 */
	protected static final String XmlRootNodeVersionAttrib = "version";
	protected static final String XmlRootNodeVersionAttribValue = "1.0";
	public static final String XmlRootNode = "SignatureDataContainer";

	protected static final String XmlNameSignatureData = "SignatureData";
	private static final String XmlNameBinding = "Binding";

	/**
	 * Besides fixing the Java serialization identity, this value is turned into decimal text and
	 * passed as the second argument to FileHandler by both save2File and loadFromFile, so changing
	 * it changes that argument too.
	 */
	private static final long serialVersionUID = 5355460866160613027L;

	/**
	 * True once normalizeSignatureData has flipped the Y values; it is carried through the parcel
	 * so a received copy is not flipped again.
	 */
	protected boolean mNormalized = false;
	
	private boolean mUseDemoCertificate = false;

    /**
     * Selects the certificate source in Encrypt; true means a bundled raw resource and false means
     * mCertificateFromServer when it is set. It is not written to the parcel, so a parcelled copy
     * starts at true again.
     */
    private boolean mUseCertificateFromFileSystem = true;
    
    /**
     * Base64 text of a certificate, decoded and handed to the X.509 factory in Encrypt when the
     * file-system source is off and the demo certificate is not requested; it is not parcelled.
     */
    private String mCertificateFromServer = null;
	
	protected DeviceInformation _deviceInfo = null;

	protected Packet[] _signatureData = null;

	private IBinding _binding = null;

    /**
     * When true, toJDomDocument leaves out the SignatureData element, so the XML carries only
     * device information and binding.
     */
    private boolean mIsTransactionCodeDataContainer = false;

	// this is used internally to reconstruct raw data to object
	@SuppressLint("ParcelClassLoader")
	public SignatureDataContainer(Parcel in) {

		// The array order must match writeToParcel: normalized flag, demo-certificate flag,
		// transaction-code flag.
		boolean[] bools = new boolean[3];
		in.readBooleanArray(bools);

		this.mNormalized = bools[0];
		this.setUseDemoCertificate(bools[1]);
        this.mIsTransactionCodeDataContainer = bools[2];

		// Device info and packets are read in the same order they are written; an empty packet
		// array leaves _signatureData null rather than zero-length.
		this._deviceInfo = (DeviceInformation) in
				.readParcelable(com.evberel.signature.DeviceInformation.class
						.getClassLoader());

		Parcelable[] s = in
				.readParcelableArray(com.evberel.signature.Packet.class
						.getClassLoader());

		if (s != null && s.length > 0) {
			this._signatureData = new Packet[s.length];

			for (int i = 0; i < s.length; i++) {
				this._signatureData[i] = (Packet) s[i];
			}
		}

		// A binding-type tag precedes the binding itself, and the tag picks which class loader
		// reads the following parcelable.
		IBindingType bindingType = in.readParcelable(IBindingType.class
				.getClassLoader());

		switch (bindingType) {
		case HashBinding:
			this._binding = in
					.readParcelable(com.evberel.signature.HashBinding.class
							.getClassLoader());
			break;
		case SignOnPhoneTransactionBinding:
			this._binding = in
					.readParcelable(com.evberel.signature.SignOnPhoneTransactionBinding.class
							.getClassLoader());
			break;
		case SignOnPhoneHashBinding:
			this._binding = in
					.readParcelable(com.evberel.signature.SignOnPhoneHashBinding.class
							.getClassLoader());
			break;
		case SignOnPhoneMultiBinding:
			this._binding = in
					.readParcelable(com.evberel.signature.SignOnPhoneMultiBinding.class
							.getClassLoader());
			break;
		// NONE, or any other tag, means writeToParcel wrote only the tag and no binding, so
		// nothing more is read.
		default:
			this._binding = null;
			break;
		}
	}

	public SignatureDataContainer(DeviceInformation deviceInfo,
			Packet[] signatureData, IBinding binding) {
		this._deviceInfo = deviceInfo;
		this._signatureData = signatureData;
		this._binding = binding;
	}

	public SignatureDataContainer(boolean isTransactionCodeDataContainer){
		this.mIsTransactionCodeDataContainer = isTransactionCodeDataContainer;
	}
	
	public SignatureDataContainer(){
		this(false);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Only these three flags go into the parcel; the certificate source fields are left out.
		boolean[] bools = new boolean[3];
		bools[0] = this.mNormalized;
		bools[1] = this.useDemoCertificate();
        bools[2] = this.mIsTransactionCodeDataContainer;
		
		out.writeBooleanArray(bools);

		out.writeParcelable(this._deviceInfo, flags);

		// The packet array is written even when null, so the reader gets null or an empty array
		// and leaves _signatureData null.
		out.writeParcelableArray(this._signatureData, flags);

		// Each subtype is tested with instanceof and paired with its IBindingType tag so the
		// reading constructor can pick the matching class loader; this chain and that switch must
		// list the same types.
		if (this._binding instanceof HashBinding)

		{
			out.writeParcelable(IBindingType.HashBinding, flags);
			out.writeParcelable((HashBinding) this._binding, flags);
		} else if (this._binding instanceof SignOnPhoneTransactionBinding) {
			out.writeParcelable(IBindingType.SignOnPhoneTransactionBinding,
					flags);
			out.writeParcelable((SignOnPhoneTransactionBinding) this._binding,
					flags);
		} else if (this._binding instanceof SignOnPhoneHashBinding) {

			out.writeParcelable(IBindingType.SignOnPhoneHashBinding, flags);
			out.writeParcelable((SignOnPhoneHashBinding) this._binding, flags);

		}

		else if (this._binding instanceof SignOnPhoneMultiBinding) {
			out.writeParcelable(IBindingType.SignOnPhoneMultiBinding, flags);
			out.writeParcelable((SignOnPhoneMultiBinding) this._binding, flags);
		} else {
			// Covers a null binding and any IBinding type missing from the chain above, so such a
			// binding is dropped from the parcel.
			out.writeParcelable(IBindingType.NONE, flags);
		}

	}

	// this is used to regenerate the object.
	// All Parcelables must have a CREATOR that implements these two methods
	public static final Parcelable.Creator<SignatureDataContainer> CREATOR = new Parcelable.Creator<SignatureDataContainer>() {
		public SignatureDataContainer createFromParcel(Parcel in) {
			return new SignatureDataContainer(in);
		}

		public SignatureDataContainer[] newArray(int size) {
			return new SignatureDataContainer[size];
		}
	};

	/**
	 * Only clears the flag and does not restore the Y values, so a later normalizeSignatureData
	 * call will flip the already flipped data again.
	 */
	public void resetNormalization() {
		this.mNormalized = false;
	}

	public DeviceInformation getDeviceInfo() {
		return _deviceInfo;
	}

	public void setDeviceInfo(DeviceInformation _deviceInfo) {
		this._deviceInfo = _deviceInfo;
	}

	public Packet[] getSignatureData() {
		return _signatureData;
	}

	public IBinding getBinding() {
		return _binding;
	}

	public void setSignatureData(Packet[] _signatureData) {
		this._signatureData = _signatureData;
	}

	public void setBinding(IBinding _binding) {
		this._binding = _binding;
	}

	/**
	 * Returns the XML text of toJDomDocument, or the default Object text when building the
	 * document throws.
	 */
	@Override
	public String toString() {

		XMLOutputter xout = new XMLOutputter();
		Document xDoc = null;

		try {
			// On failure the stack trace is printed and the default object text is returned.
			xDoc = this.toJDomDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (xDoc == null)
			return super.toString();

		return xout.outputString(xDoc);
	}

	public Document toJDomDocument() throws IllegalArgumentException,
			ParserConfigurationException, FactoryConfigurationError {

		Element rootElem = new Element(XmlRootNode);
		rootElem.setAttribute(XmlRootNodeVersionAttrib,
				XmlRootNodeVersionAttribValue);
		Document xDoc = new Document(rootElem);

        // The device and binding root elements are cloned because a JDOM element already attached
        // to its own document cannot be added under another parent.
        Element deviceInfo = this._deviceInfo.toJDomDocument().getRootElement()
                .clone();
        rootElem.addContent(deviceInfo);

        // A null binding leaves the Binding wrapper element out entirely rather than writing it
        // empty.
        if (this._binding != null) {
            Element bindingElem = new Element(XmlNameBinding);
            bindingElem.addContent(this._binding.toJDomDocument().getRootElement()
                    .clone());
            rootElem.addContent(bindingElem);
        }

        // PackSignature throws IllegalArgumentException on missing or empty packets or missing
        // device info, so a non-transaction container without packets cannot be turned into XML.
        if (!this.mIsTransactionCodeDataContainer) {
            PackedSignatureData pdata = PackSignature();

            Element sigElem = new Element(XmlNameSignatureData);
            sigElem.setAttribute(XmlRootNodeVersionAttrib,
                    XmlRootNodeVersionAttribValue);
            // Readers need packagingInfo (1 or 2 from PackSignature) and nrOfPackets to cut the
            // decoded bytes back into records, e.g. method 1 with nrOfPackets 3 must decode to
            // exactly 42 bytes.
            sigElem.setAttribute("packagingInfo",
                    Integer.toString(pdata.getPackingMethode()));
            sigElem.setAttribute("nrOfPackets",
                    Integer.toString(pdata.getNrOfPackets()));
            sigElem.setText(pdata.getSignatureAsString());
            rootElem.addContent(sigElem);
        }

		return xDoc;
	}

	public Document ToXmlDoc() throws IllegalArgumentException,
			ParserConfigurationException, FactoryConfigurationError {
		return this.toJDomDocument();
	}

	public Document ToXmlDocument() throws IllegalArgumentException,
			ParserConfigurationException, FactoryConfigurationError {
		return this.toJDomDocument();
	}

	/**
	 * The returned element stays attached to the document just built; null is returned when
	 * building fails.
	 */
	public Element ToXmlElement() throws IllegalArgumentException {

		try {
			Document xDoc = this.toJDomDocument();
			return xDoc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parse errors are printed and give null, while IllegalArgumentException from FromXmlElement
	 * for wrong content passes through to the caller.
	 */
	public static SignatureDataContainer FromXml(String strXml) {

		SAXBuilder jdomBuilder = new SAXBuilder();
		// external entities are never resolved
		jdomBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document jdomDoc;

		try {
			StringReader reader = new StringReader(strXml);
			jdomDoc = jdomBuilder.build(reader);

			return FromXmlDoc(jdomDoc);

		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static SignatureDataContainer FromXmlString(String strXml) {
		return FromXml(strXml);
	}

	public static SignatureDataContainer FromXmlDoc(Document xmlDoc) {

		try {

			Element rootElem = xmlDoc.getRootElement();

			// Returns null after printing the exception when the root is missing; errors raised by
			// FromXmlElement are not caught here.
			if (rootElem == null || rootElem.isRootElement() == false)
				throw new JDOMException(
						"Parsing DeviceInformationXml: Wrong or no Root Element found");

			return FromXmlElement(rootElem);
		} catch (JDOMException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static SignatureDataContainer FromDocument(Document xmlDoc) {
		return FromXmlDoc(xmlDoc);
	}

	public static SignatureDataContainer FromXmlElement(Element rootElem)
			throws IllegalArgumentException {

		// The check is on the root name only; the version attribute is not read.
		if (rootElem.getName().equals(XmlRootNode) == false)
			throw new IllegalArgumentException(
					"Parsing Signature Data File Xml: Wrong Root Element found");

		SignatureDataContainer sigWrapper = new SignatureDataContainer();
		List<Element> childElems = rootElem.getChildren();

		if (childElems.isEmpty())
			throw new IllegalArgumentException(
					"Parsing Signature Data File Xml: No child nodes");

		// Any failure inside DeviceInformation.FromXmlElement, including a missing
		// DeviceInformation child, becomes an IllegalArgumentException with a fixed message and
		// the original cause is dropped.
		try {
			sigWrapper._deviceInfo = DeviceInformation.FromXmlElement(rootElem
					.getChild("DeviceInformation"));

		} catch (Exception exp) {
			throw new IllegalArgumentException(
					"Parsing DeviceInformationXml: Device Information incorrect.");
		}

		try {

			// A missing SignatureData element or missing attribute fails inside this block and is
			// reported as incorrect signature data, so XML written for a transaction-code
			// container cannot be read back here.
			Element sigdataElem = rootElem.getChild(XmlNameSignatureData);

			int packingInfo = sigdataElem.getAttribute("packagingInfo")
					.getIntValue();
			int nrOfPackets = sigdataElem.getAttribute("nrOfPackets")
					.getIntValue();
			String signatureAsString = sigdataElem.getText();

			Packet[] sData = UnPackSignature(signatureAsString, packingInfo,
					nrOfPackets);
			sigWrapper.setSignatureData(sData);

		} catch (Exception exp) {
			throw new IllegalArgumentException(
					"Parsing Signature Data: Signature Data incorrect.");
		}

		// we currently do not instantiate the binding

		return sigWrapper;
	}

	public static SignatureDataContainer FromElement(Element rootElem)
			throws IllegalArgumentException {
		return FromXmlElement(rootElem);
	}

	// used to extract Packets object from packed xml version
	public static Packet[] UnPackSignature(String signatureInString,
			int packingMethode, int nrOfPackets)
			throws IllegalArgumentException {

		// Both checks run before any decoding, so an empty string or a count of zero or less never
		// reaches the buffer.
		if (signatureInString == null || signatureInString.length() <= 0)
			throw new IllegalArgumentException("No signature data provided");
		if (nrOfPackets <= 0)
			throw new IllegalArgumentException("Invalid length provided.");

		Packet[] packets = new Packet[nrOfPackets];

		// ByteBuffer defaults to big-endian, matching the puts in PackSignature; capacity equals
		// the decoded length, which is what the size checks compare against.
		byte[] decoded = Base64.decode(signatureInString);
		ByteBuffer bb = ByteBuffer.wrap(decoded);

		// Record widths: method 1 is 14 bytes (int x, int y, short pressure, int time), method 2
		// is 21 bytes and method 3 is 8 bytes of four shorts; fields missing from a record are
		// filled with zero.
		switch (packingMethode) {
		case 1:
			if (nrOfPackets * 14 != bb.capacity())
				throw new IllegalArgumentException(
						"Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
			for (int i = 0; i < nrOfPackets; i++) {
				int x = bb.getInt();
				int y = bb.getInt();
				short z = 0;
				short pressure = bb.getShort();
				int time = bb.getInt();
				short Azimuth = 0;
				byte ElevationAngle = 0;
				short PenRotation = 0;
				packets[i] = new Packet(x, y, z, pressure, time, Azimuth,
						ElevationAngle, PenRotation);
			}
			break;

		// Method 2 reads the full record in the same field order PackSignature writes it: x, y, z,
		// pressure, time, azimuth, elevation byte, rotation.
		case 2:
			if (nrOfPackets * 21 != bb.capacity())
				throw new IllegalArgumentException(
						"Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
			for (int i = 0; i < nrOfPackets; i++) {
				int x = bb.getInt();
				int y = bb.getInt();
				short z = bb.getShort();
				short pressure = bb.getShort();
				int time = bb.getInt();
				short Azimuth = bb.getShort();
				byte ElevationAngle = bb.get();
				short PenRotation = bb.getShort();
				packets[i] = new Packet(x, y, z, pressure, time, Azimuth,
						ElevationAngle, PenRotation);
			}
			break;
		// Method 3 is accepted here although PackSignature only produces 1 or 2; its 8-byte record
		// holds x, y, pressure and time as shorts, e.g. 5 packets need 40 decoded bytes.
		case 3:

			if (nrOfPackets * 8 != bb.capacity())
				throw new IllegalArgumentException(
						"Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");

			for (int i = 0; i < nrOfPackets; i++) {
				short x = bb.getShort();
				short y = bb.getShort();
				short z = 0;
				short pressure = bb.getShort();
				short time = bb.getShort();
				short Azimuth = 0;
				byte ElevationAngle = 0;
				short PenRotation = 0;
				packets[i] = new Packet(x, y, z, pressure, time, Azimuth,
						ElevationAngle, PenRotation);
			}
			break;

		default:
			throw new IllegalArgumentException(
					"Invalid Packing Method provided");
		}

		return packets;
	}

	/**
	 * Returns true when already normalized or when data was flipped now, and false only when there
	 * are no packets.
	 */
	public boolean normalizeSignatureData() {
		if (this.mNormalized)
			return true;

		if (this._signatureData != null) {
			// Each Y becomes the signature-area height minus itself, e.g. height 500 and y 120
			// gives 380; it reads _deviceInfo, so device information must be set before calling.
			int y0 = this._deviceInfo.SignatureArea.getHeight();
			for (int i = 0; i < this._signatureData.length; i++) {

				int y1 = this._signatureData[i].getY();

				this._signatureData[i].setY(y0 - y1);
			}
			this.mNormalized = true;

			return true;
		} else
			return false;
	}

	private PackedSignatureData PackSignature()
			throws IllegalArgumentException {
		if (this._signatureData == null)
			throw new IllegalArgumentException(
					"No signature data available.");

		if (this._signatureData.length <= 0)
			throw new IllegalArgumentException("signature data array l\u00e4nge ist 0.");

		if (this._deviceInfo == null)
			throw new IllegalArgumentException("No device information available");

		// Method 2 is chosen when any of z axis, azimuth, elevation or pen rotation is supported,
		// so the extra fields are stored; otherwise the shorter 14-byte record is used.
		int packingMethode = 1;
		if (this._deviceInfo.zAxisInfo.isSupported()
				|| this._deviceInfo.AzimuthSupported
				|| this._deviceInfo.ElevationSupported
				|| this._deviceInfo.PenRotationSupported) {
			packingMethode = 2;
		} else {
			packingMethode = 1;
		}

		SIGNificantLog.d("PackSignature is using packaging method: " + packingMethode);

		ByteBuffer bb = null;
		PackedSignatureData pdata = new PackedSignatureData();
		// nrOfPackets and the method are stored beside the text because UnPackSignature needs both
		// to check and split the decoded bytes.
		pdata.setNrOfPackets(this._signatureData.length);
		pdata.setPackingMethode(packingMethode);

		int i = 0;
		if (packingMethode == 1) {
			// Example: 3 packets with method 1 fill 42 bytes, which Base64 turns into 56
			// characters.
			bb = ByteBuffer.allocate(this._signatureData.length * 14); // 4+4+2+4
																		// bytes
			while (i < this._signatureData.length) {
				Packet p = this._signatureData[i];
				bb.putInt(p.getX());
				bb.putInt(p.getY());
				bb.putShort(p.getPressure());
				bb.putInt(p.getTime());
				i++;
			}

		} else if (packingMethode == 2) {
			bb = ByteBuffer.allocate(this._signatureData.length * 21); // 4+4+2+2+4+2+1+2
																		// bytes
			while (i < this._signatureData.length) {
				Packet p = this._signatureData[i];
				bb.putInt(p.getX());
				bb.putInt(p.getY());
				bb.putShort(p.getZ());
				bb.putShort(p.getPressure());
				bb.putInt(p.getTime());
				bb.putShort(p.getAzimuth());
				bb.put(p.getElevationAngle());
				bb.putShort(p.getPenRotation());
				i++;
			}
		}

		// array() returns the whole backing array; it matches the written data because the buffer
		// was sized to exactly length times the record width.
		String sigInString = Base64.encode(bb.array());
		pdata.setSignatureAsString(sigInString);

		return pdata;
	}

	/**
	 * Scans every packet for the smallest and largest X and Y; an empty array returns a Rect with
	 * left and top at Integer.MAX_VALUE and right and bottom at Integer.MIN_VALUE.
	 */
	public Rect getSignatureRectangle(Packet[] packets) {
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;

		for (int i = 0; i < packets.length; i++) {
			minx = Math.min(minx, packets[i].getX());
			maxx = Math.max(maxx, packets[i].getX());

			maxy = Math.max(maxy, packets[i].getY());
			miny = Math.min(miny, packets[i].getY());
		}

		return new Rect(minx, miny, maxx, maxy);

	}

	/**
	 * Same bounding box as getSignatureRectangle in floats; the maxima start at -Float.MAX_VALUE
	 * because Float.MIN_VALUE is the smallest positive float, not the most negative.
	 */
	public RectF getSignatureRectangleF(Packet[] packets) {
		float minx = Float.MAX_VALUE;
		float miny = Float.MAX_VALUE;
		float maxx = -Float.MAX_VALUE;
		float maxy = -Float.MAX_VALUE;

		for (int i = 0; i < packets.length; i++) {
			minx = Math.min(minx, packets[i].getX());
			maxx = Math.max(maxx, packets[i].getX());

			maxy = Math.max(maxy, packets[i].getY());
			miny = Math.min(miny, packets[i].getY());
		}

		return new RectF(minx, miny, maxx, maxy);
	}

	/**
	 * Builds the XML, encrypts it with AES-CBC under a new session key, then RSA-encrypts the key
	 * followed by the IV; every checked failure listed below is rethrown as EncryptionException
	 * carrying only the message.
	 */
	@SuppressLint("TrulyRandom")
	public EncryptedSignatureDataContainer Encrypt()
			throws EncryptionException {

		try {

			// 1.
			// Generate a new AES Key for encrypting the XML with
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");

			SecretKey aesKey = null;

			// generate an IV
			byte[] iv = new byte[16];
			// The 16-byte IV matches the AES block size and is later appended to the key inside
			// the RSA block, so the receiver gets it from there.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(iv);

			AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			params.init(ivSpec);

			Cipher rijndaelCipher = Cipher.getInstance("AES/CBC/PKCS7Padding",
					new BouncyCastleProvider());

			// A 256-bit key is tried first; if the cipher refuses it with InvalidKeyException, a
			// 128-bit key is generated and keySize records which one was used.
			int keySize = 256;

			try {
				keyGen.init(256);

				aesKey = keyGen.generateKey();
				rijndaelCipher.init(Cipher.ENCRYPT_MODE, aesKey, params);
			} catch (InvalidKeyException e) {

				keyGen.init(128);

				aesKey = keyGen.generateKey();
				rijndaelCipher.init(Cipher.ENCRYPT_MODE, aesKey, params);
				keySize = 128;

			}

			// Encrypt the Xml Document
			DOMOutputter domWriter = new DOMOutputter();

			// be careful with the class paths
			org.w3c.dom.Document domXmlDoc = domWriter
					.output(this.toJDomDocument());

			// part one: Document to text
			DOMSource source = new DOMSource(domXmlDoc.getDocumentElement());

			// StreamResult won't accept a buffer, only a streams
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(outStream);

			// we create our transformer (it seems like DOM Elements & Documents
			// cannot
			// be directly transformed into text)
			javax.xml.transform.Transformer transformer = TransformerFactory
					.newInstance().newTransformer();

			// try transforming the document into text
			transformer.transform(source, result);

			// The XML text bytes from the transformer are what gets encrypted, not the JDOM output
			// of toString.
			byte[] xmlBytes = outStream.toByteArray();

			// doing the encryption
			byte[] encrypted_xml = rijndaelCipher.doFinal(xmlBytes);

			// 2.
			// create cert factory, get cert for encrypting key
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Certificate choice: with the file-system source on, the demo flag picks the demo or
			// the encryption resource; with it off, the server certificate is used only when the
			// demo flag is off and the server string is non-empty, otherwise the demo resource.
			InputStream fis = null;
			if (this.useCertificateFromFileSystem()) {
				if (this.useDemoCertificate()) {
					fis = AppContext.mResources
							.openRawResource(R.raw.democertificate);
				} else {
					fis = AppContext.mResources
							.openRawResource(R.raw.encryptioncertificate);
				}
			} else {
				if (!this.useDemoCertificate()) {
					if (this.mCertificateFromServer == null
							|| this.mCertificateFromServer.equals("")) {
						fis = AppContext.mResources
								.openRawResource(R.raw.democertificate);
					} else {
						fis = new ByteArrayInputStream(Base64.decode(this.mCertificateFromServer));
					}
				} else {
					fis = AppContext.mResources
							.openRawResource(R.raw.democertificate);
				}
			}

			Certificate encryptionCert;
			try {
				// The stream is closed in finally so the resource or byte stream is released even
				// when certificate parsing fails.
				encryptionCert = cf.generateCertificate(fis);
			} finally {
				fis.close();
			}

			// 3.
			// encrypt key with Public key of encryption cert
			Security.insertProviderAt(new BouncyCastleProvider(), 1);

			// "SC" is the provider name of the BouncyCastleProvider registered just above at
			// position 1, so that registration must come first.
			Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding", "SC");
			rsaCipher.init(Cipher.ENCRYPT_MODE, encryptionCert.getPublicKey());

			// The RSA plaintext is the raw key followed by the IV: 32+16=48 bytes for a 256-bit
			// key or 16+16=32 bytes for a 128-bit key.
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			arr.write(aesKey.getEncoded());
			arr.write(iv);

			byte[] encryptedSessionKey = rsaCipher.doFinal(arr.toByteArray());

			EncryptedSignatureDataContainer sigWrapper = new EncryptedSignatureDataContainer();
			// These settings describe the encryption for the receiver: 128-bit AES block and IV,
			// the chosen key size, CBC with PKCS7 padding, and PKCS#1 for the RSA step.
			sigWrapper.setCipherSizeInBits(128);
			sigWrapper.setKeySizeInBits(keySize);
			sigWrapper.setIvSizeInBits(128);
			sigWrapper.setCipherMode("CBC");
			sigWrapper.setPaddingMode("PKCS7");
			sigWrapper.setEncryptedSessionKey(encryptedSessionKey);
			sigWrapper.setRsaPaddingMode("PKCS#1");
			sigWrapper.setEncryptedData(encrypted_xml);
			sigWrapper.setEncryptionCertificate(encryptionCert);

			return sigWrapper;

		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e.getLocalizedMessage());

		} catch (CertificateException e) {
			throw new EncryptionException(e.getLocalizedMessage());

		} catch (NullPointerException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (TransformerException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (FactoryConfigurationError e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (ParserConfigurationException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (JDOMException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (NoSuchPaddingException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (NoSuchProviderException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (BadPaddingException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (InvalidParameterSpecException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			throw new EncryptionException(e.getLocalizedMessage());
		}
	}

	public boolean useDemoCertificate() {
		return mUseDemoCertificate;
	}

	public void setUseDemoCertificate(boolean mUseDemoCertificate) {
		this.mUseDemoCertificate = mUseDemoCertificate;
	}

	public boolean useCertificateFromFileSystem() {
		return mUseCertificateFromFileSystem;
	}

	public void setUseCertificateFromFileSystem(boolean useFileSystemCertifikate) {
		this.mUseCertificateFromFileSystem = useFileSystemCertifikate;
	}
	
	public String getCertificateFromServer(){
		return this.mCertificateFromServer;
	}

	public void setCertificateFromServer(String certData){
		this.mCertificateFromServer = certData;
	}

	/**
	 * Casts whatever FileHandler returns to this class, using the same derived string argument as
	 * save2File.
	 */
	public static SignatureDataContainer loadFromFile(String path) {
		return (SignatureDataContainer) FileHandler.loadObjectFromEncryptedFile(new File(path), Long
				.toString(serialVersionUID));
	}

	/**
	 * The path is passed as given, and the second argument is the same serialVersionUID text that
	 * loadFromFile passes.
	 */
	public void save2File(String path) {
		FileHandler.saveObject2EncryptedFile(this,path, Long
				.toString(serialVersionUID));
	}

}
