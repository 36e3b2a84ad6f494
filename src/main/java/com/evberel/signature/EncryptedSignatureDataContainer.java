/*
 * Holds an RSA-encrypted session key, data encrypted with a symmetric cipher, the certificate used
 * for the key, and the sizes and modes needed to decrypt, and converts all of it to and from XML.
 * ToElement writes a root with two children: EncryptedSessionKey, which carries the Base64 key as
 * text and the padding and Base64 certificate as attributes, and EncryptedData, which carries the
 * Base64 payload with its algorithm, size and mode attributes. fromXmlString reads that same
 * layout back through XPath lookups and rejects any algorithm other than the one
 * getSymmetricAlgorithm returns. encrypt only hands the work to a SignatureDataContainer.
 */
package com.evberel.signature;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EncryptedSignatureDataContainer
{
	private byte[] _encryptedSessionKey;         // rsa encrypted session key

	public byte[] getEncryptedSessionKey()
	{
		return _encryptedSessionKey;
	}

	public void setEncryptedSessionKey(byte[] value)
	{
		_encryptedSessionKey = value;
	}

	private String _rsaPadding;               // the padding scheme used together with the RSA encryption of the session key

	public String getRsaPadding()
	{
		return _rsaPadding;
	}

	public void setRsaPadding(String value)
	{
		_rsaPadding = value;
	}

	private int _keySizeInBits;                  // the key size in bits used for the symmetric encryption of the data.

	public int getKeySizeInBits()
	{
		return _keySizeInBits;
	}

	public void setKeySizeInBits(int value)
	{
		_keySizeInBits = value;
	}

	private int _ivSizeInBits;                   // the initialization vector size (block size of cipher) in bits.

	public int getIvSizeInBits()
	{
		return _ivSizeInBits;
	}

	public void setIvSizeInBits(int value)
	{
		_ivSizeInBits = value;
	}

	private int _cipherSizeInBits;               // output size of the symmetric cipher in bits

	public int getCipherSizeInBits()
	{
		return _cipherSizeInBits;
	}

	public void setCipherSizeInBits(int value)
	{
		_cipherSizeInBits = value;
	}

	private String _cipherMode;                  // the cipher mode used for the encryption of the data

	public String getCipherMode()
	{
		return _cipherMode;
	}

	private String _paddingMode;                 // the padding scheme used for encrypting the data

	public String getPaddingMode()
	{
		return _paddingMode;
	}

	private byte[] _encryptedData;               // the data symmetrically encrypted with AES

	public byte[] getEncryptedData()
	{
		return _encryptedData;
	}

	private Certificate _encryptionCertificate;  // x509 certificate

	public EncryptedSignatureDataContainer()
	{

	}

	/**
	 * Builds a new detached element on each call. The certificate must be set first, because
	 * getEncoded is called on it directly.
	 */
	public Element ToElement() throws ParserConfigurationException, FactoryConfigurationError, CertificateEncodingException
	{
		Element encryptedSignatureDataContainer = new Element("EncryptedSignatureDataContainer");

		encryptedSignatureDataContainer.setAttribute("version", "1.0");

		Element encryptedSessionKey = new Element("EncryptedSessionKey");

		encryptedSessionKey.setAttribute("Encoding", "Base64");
		encryptedSessionKey.setAttribute("Padding", _rsaPadding);
		// The certificate's encoded bytes go into an attribute as Base64, and fromXmlString turns
		// them back into a certificate with an X.509 CertificateFactory.
		encryptedSessionKey.setAttribute("Certificate", Base64.encode(_encryptionCertificate.getEncoded()));
		encryptedSessionKey.setText(Base64.encode(_encryptedSessionKey));

		encryptedSignatureDataContainer.addContent(encryptedSessionKey);

		Element encryptedData = new Element("EncryptedData");

		encryptedData.setAttribute("Encoding", "Base64");
		// fromXmlString only checks that this attribute names AES, since the algorithm is fixed by
		// getSymmetricAlgorithm.
		encryptedData.setAttribute("SymmetricAlgorithm", getSymmetricAlgorithm());
		// Sizes are written as decimal text, for example a key size of 256 becomes "256", and
		// fromXmlString reads them back with Integer.valueOf.
		encryptedData.setAttribute("KeySize", String.valueOf(_keySizeInBits));
		encryptedData.setAttribute("IvSize", String.valueOf(_ivSizeInBits));
		encryptedData.setAttribute("CipherSize", String.valueOf(_cipherSizeInBits));
		encryptedData.setAttribute("CipherMode", _cipherMode);
		encryptedData.setAttribute("PaddingMode", _paddingMode);
		encryptedData.setText(Base64.encode(_encryptedData));

		encryptedSignatureDataContainer.addContent(encryptedData);

		return encryptedSignatureDataContainer;
	}

	/**
	 * Static shortcut that returns whatever the given container's Encrypt produces. A null
	 * container throws a NullPointerException.
	 */
	public static EncryptedSignatureDataContainer encrypt(SignatureDataContainer container) throws EncryptionException
	{
		return container.Encrypt();
	}

	/**
	 * Parses the text in one pass and fills the private fields directly, bypassing the setters. A
	 * missing element or attribute yields null from selectSingleNode and then a
	 * NullPointerException on the cast result. A non-numeric size throws NumberFormatException.
	 * Invalid certificate bytes throw CertificateException.
	 */
	public static EncryptedSignatureDataContainer fromXmlString(String xml) throws IOException, FactoryConfigurationError, JDOMException, CertificateException
	{
		SAXBuilder builder = new SAXBuilder();
		// external entities are never loaded
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Each entity is resolved to an empty reader, so a DOCTYPE that names an external
				// DTD parses as if that DTD were empty.
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.build(new StringReader(xml));


		// Only the number of root children is checked here, not their names. The XPath lookups
		// below find the elements wherever they are.
		if (doc.getRootElement() == null)
			throw new IllegalArgumentException("Parsing encrypted signature data file XML: child nodes are missing/invalid.");
		// Exactly the two parts ToElement writes: EncryptedSessionKey and EncryptedData.
		if (doc.getRootElement().getChildren().size() != 2)
			throw new IllegalArgumentException("Parsing encrypted signature data file XML: child nodes are missing/invalid.");

		EncryptedSignatureDataContainer container = new EncryptedSignatureDataContainer();

		// The attribute is trimmed before it is compared, so " AES " passes. The check is
		// case-sensitive, so "aes" is rejected.
		Attribute symmetricAlgorithm = (Attribute) XPath.selectSingleNode(doc, "//EncryptedData/@SymmetricAlgorithm");
		if (symmetricAlgorithm == null || !symmetricAlgorithm.getValue().trim().equals(container.getSymmetricAlgorithm()))
			throw new IllegalArgumentException("Parsing encrypted signature data file XML: EncryptedData @SymmetricAlgorithm is invalid (only AES is supported).");

		container._encryptedSessionKey = Base64.decode(((Element) XPath.selectSingleNode(doc, "//EncryptedSessionKey")).getText());
		container._rsaPadding = ((org.jdom2.Attribute) XPath.selectSingleNode(doc, "//EncryptedSessionKey/@Padding")).getValue();

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

		container._encryptionCertificate = certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(((org.jdom2.Attribute)
				XPath.selectSingleNode(doc, "//EncryptedSessionKey/@Certificate")).getValue())));

		container._encryptedData = Base64.decode(((Element) XPath.selectSingleNode(doc, "//EncryptedData")).getText());
		// Integer.valueOf is unboxed into the int field. Surrounding spaces are not trimmed and
		// cause a NumberFormatException.
		container._keySizeInBits = Integer.valueOf(((org.jdom2.Attribute) XPath.selectSingleNode(doc, "//EncryptedData/@KeySize")).getValue());
		container._ivSizeInBits = Integer.valueOf(((org.jdom2.Attribute) XPath.selectSingleNode(doc, "//EncryptedData/@IvSize")).getValue());
		container._cipherSizeInBits = Integer.valueOf(((org.jdom2.Attribute)
				XPath.selectSingleNode(doc, "//EncryptedData/@CipherSize")).getValue());
		container._cipherMode = ((org.jdom2.Attribute) XPath.selectSingleNode(doc, "//EncryptedData/@CipherMode")).getValue();
		container._paddingMode = ((org.jdom2.Attribute) XPath.selectSingleNode(doc, "//EncryptedData/@PaddingMode")).getValue();

		return container;
	}

	public void setCipherMode(String cipherMode)
	{
		_cipherMode = cipherMode;
	}

	public void setPaddingMode(String paddingMode)
	{
		_paddingMode = paddingMode;
	}

	/**
	 * Writes the same field as setRsaPadding.
	 */
	public void setRsaPaddingMode(String rsaPaddingMode)
	{
		_rsaPadding = rsaPaddingMode;
	}

	public void setEncryptedData(byte[] encryptedData)
	{
		_encryptedData = encryptedData;
	}

	public void setEncryptionCertificate(Certificate encryptionCertificate)
	{
		_encryptionCertificate = encryptionCertificate;
	}

	public Certificate getEncryptionCertificate()
	{
		return _encryptionCertificate;
	}

	/**
	 * The symmetric algorithm is fixed. ToElement writes this value and fromXmlString requires it.
	 */
	public String getSymmetricAlgorithm()
	{
		return "AES";
	}
}
