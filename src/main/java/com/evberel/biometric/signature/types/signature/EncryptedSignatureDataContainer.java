/*
 * Reads one XML element into public fields: an encrypted session key with its Padding and
 * Certificate attributes, plus encrypted data with its symmetric algorithm, key, IV and cipher
 * sizes, cipher mode and padding mode. loadFromXmlDocument checks the root, then runs
 * ParseSessionKey and ParseData, which hand each attribute to a small parser that throws
 * ArgumentException when it is missing or invalid. Fields are assigned as they are parsed, so a
 * failure partway leaves earlier fields set and later ones at their defaults. Nothing is decrypted
 * here; the fields only hold the decoded inputs.
 */
package com.evberel.biometric.signature.types.signature;

import android.util.Base64;

import com.evberel.pdf.exceptions.ArgumentException;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class EncryptedSignatureDataContainer implements ISignatureDataContainer
{
	/**
	 * Bytes decoded from the Base64 text of the single EncryptedSessionKey element, after trimming
	 * surrounding whitespace.
	 */
	public byte[] mEncryptedSessionKey;
	/**
	 * Trimmed Padding attribute of EncryptedSessionKey, stored as given with no check against
	 * known padding names.
	 */
	public String mRsaPadding;
	
	// holds the decoded certificate bytes
	public Object mEncryptionCertificate;
	
	/**
	 * Bytes decoded from the trimmed Base64 text of the EncryptedData element.
	 */
	public byte[] mEncryptedData;
	
	// placeholder object; only AES is accepted
	public Object mSymmetricAlgorithm;
	
	/**
	 * Like the two sizes below, taken from Integer.parseInt with no range check, so zero or
	 * negative values are kept.
	 */
	public int mKeySizeInBits;
	public int mIvSizeInBits;
	public int mCipherSizeInBits;
	// holds the trimmed attribute value
	public Object mCipherMode;
	// holds the trimmed attribute value
	public Object mPaddingMode;
	
	/**
	 * Every field stays null or 0 until loadFromXmlDocument fills it.
	 */
	public EncryptedSignatureDataContainer()
	{
	}
	
	/**
	 * Needs a non-null element, since its name is read first. The two-child rule combines with the
	 * later lookups: exactly one child must be EncryptedSessionKey, and the other must be
	 * EncryptedData or ParseData throws, so together they require one of each.
	 */
	public void loadFromXmlDocument(Element xmlRoot)
			throws ArgumentException
	{
		if(xmlRoot.getName().equals("EncryptedSignatureDataContainer") == false)
			throw new ArgumentException("Parsing encrypted signature data file XML: " +
					"wrong root element found");
		
		if(xmlRoot.getChildren() == null || xmlRoot.getChildren().size() != 2)
			throw new ArgumentException("Parsing encrypted signature data file XML: " +
					"child nodes are missing/invalid.");
		
		// Session key parsing runs first, so with both parts broken the session key error is the
		// one reported.
		ParseSessionKey(this, xmlRoot);
		
		ParseData(this, xmlRoot);
	}

	@Override
	public Document toXmlDocument()
	{
		return null;
	}
	
	/**
	 * If loading throws, the exception propagates and the caller never receives a partly filled
	 * instance.
	 */
	public static EncryptedSignatureDataContainer FromXmlDocument(Element xmlRoot)
			throws ArgumentException
	{
		EncryptedSignatureDataContainer ret = new EncryptedSignatureDataContainer();
		
		ret.loadFromXmlDocument(xmlRoot);
		
		return ret;
	}
	
	private static void ParseSessionKey(
			EncryptedSignatureDataContainer destination, Element root)
					throws ArgumentException
	{
		List<Element> childList = 
				root.getChildren(
						"EncryptedSessionKey");
		
		// Zero or two EncryptedSessionKey children both fail here.
		if(childList == null || childList.size() != 1)
			throw new ArgumentException(
				"Parsing encrypted signature data file XML: " +
				"EncryptedSessionKey is missing.");
		
		Element sessionKeyElement = childList.get(0);
		
		String encryptedSessionKeyBase64String = sessionKeyElement.getText().trim();
		
		// Malformed Base64 is not caught here, so it surfaces as whatever Base64.decode throws,
		// not as ArgumentException.
		destination.mEncryptedSessionKey = 
				Base64.decode(encryptedSessionKeyBase64String, Base64.DEFAULT);
		
		// Padding is checked before Certificate, so a missing Padding is reported even when
		// Certificate is missing as well.
		ParseSessionKeyPadding(destination, sessionKeyElement);
		
		ParseCertificate(destination, sessionKeyElement);
	}
	
	private static void ParseCertificate(
			EncryptedSignatureDataContainer destination,
			Element sessionKeyElement)
					throws ArgumentException
	{
		Attribute certificateAttribute =
			sessionKeyElement.getAttribute("Certificate");
		if(certificateAttribute == null)
			throw new ArgumentException(
				"Parsing encrypted signature data file XML: " +
				"EncryptedSessionKey @Certificate is missing.");
		
		String certificateBase64 = certificateAttribute.getValue().trim();
		
		destination.mEncryptionCertificate =
				Base64.decode(certificateBase64, Base64.DEFAULT);
	}

	private static void ParseSessionKeyPadding(
			EncryptedSignatureDataContainer destination,
			Element sessionKeyElement)
			throws ArgumentException
	{
		Attribute paddingAttribute = sessionKeyElement.getAttribute("Padding");
		
		if(paddingAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedSessionKey @Padding is missing.");
		
		destination.mRsaPadding = paddingAttribute.getValue().trim();
	}
	
	private static void ParseData(
			EncryptedSignatureDataContainer destination, Element root)
					throws ArgumentException
	{
		// getChild returns the first matching child, so EncryptedData is found whatever its
		// position among the two children.
		Element dataElement = root.getChild("EncryptedData");
		
		if(dataElement == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData is missing.");
		
		destination.mEncryptedData = 
				Base64.decode(dataElement.getText().trim(), Base64.DEFAULT);
		
		// Attributes are checked in this order, and the first missing or invalid one stops parsing
		// with its own message.
		ParseSymmetricAlgorithm(destination, dataElement);
		
		ParseKeySize(destination, dataElement);
		
		ParseIvSize(destination, dataElement);
		
		ParseCipherSize(destination, dataElement);
		
		ParseCipherMode(destination, dataElement);
		
		ParsePaddingMode(destination, dataElement);
	}
	
	private static void ParseSymmetricAlgorithm(
			EncryptedSignatureDataContainer destination, Element dataElement)
					throws ArgumentException
	{
		Attribute symmetricAlgorithmAttribute = 
				dataElement.getAttribute("SymmetricAlgorithm");
		if(symmetricAlgorithmAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @SymmetricAlgorithm is missing.");
		
		String symmetricAlgorithmName = symmetricAlgorithmAttribute.getValue().trim();
		
		// The match is exact and case-sensitive after trimming: " AES " passes, "aes" throws.
		if(symmetricAlgorithmName.equals("AES") == false)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @SymmetricAlgorithm is invalid (only AES is supported)."); 
		
		// Only a fresh marker object is stored; a non-null value shows that the AES check passed.
		destination.mSymmetricAlgorithm =
				new Object();
	}
	
	private static void ParsePaddingMode(
			EncryptedSignatureDataContainer destination, Element dataElement)
					throws ArgumentException
	{
		Attribute paddingAttribute = dataElement.getAttribute("PaddingMode");
		if(paddingAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @PaddingMode is missing.");
		
		String paddingModeName = paddingAttribute.getValue().trim();
		
		// Any non-empty or empty string is accepted; nothing checks the mode name.
		destination.mPaddingMode = paddingModeName;
	}
	
	private static void ParseCipherMode(
			EncryptedSignatureDataContainer destination, Element dataElement)
			throws ArgumentException
	{
		Attribute cipherModeAttribute = dataElement.getAttribute("CipherMode");
		if(cipherModeAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @CipherMode is missing.");
		
		String cipherModeName = cipherModeAttribute.getValue().trim();
		
		// As with the padding mode, the value is kept without validation.
		destination.mCipherMode = cipherModeName;
	}
	
	private static void ParseCipherSize(
			EncryptedSignatureDataContainer destination, Element dataElement)
			throws ArgumentException
	{
		Attribute cipherSizeAttribute = dataElement.getAttribute("CipherSize");
		if(cipherSizeAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @CipherSize is missing.");
		
		String cipherSizeString = cipherSizeAttribute.getValue().trim();
		destination.mCipherSizeInBits = ParseSizeValue(cipherSizeString, "CipherSize");
	}
	
	private static void ParseIvSize(
			EncryptedSignatureDataContainer destination, Element dataElement)
			throws ArgumentException
	{
		Attribute ivSizeAttribute = dataElement.getAttribute("IvSize");
		if(ivSizeAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @IvSize is missing.");
		
		String ivSizeString = ivSizeAttribute.getValue().trim();
		destination.mIvSizeInBits = ParseSizeValue(ivSizeString, "IvSize");
	}
	
	private static void ParseKeySize(
			EncryptedSignatureDataContainer destination, Element dataElement)
			throws ArgumentException
	{
		Attribute keySizeAttribute = dataElement.getAttribute("KeySize");
		if(keySizeAttribute == null)
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @KeySize is missing.");
		
		String keySizeString = keySizeAttribute.getValue().trim();
		destination.mKeySizeInBits = ParseSizeValue(keySizeString, "KeySize");
	}
	
	private static int ParseSizeValue(String sizeString, String attributeName)
			throws ArgumentException
	{
		try
		{
			return Integer.parseInt(sizeString);
		}
		catch(NumberFormatException e)
		{
			throw new ArgumentException(
					"Parsing encrypted signature data file XML: " +
					"EncryptedData @" + attributeName + " is invalid.");
		}
	}
}
