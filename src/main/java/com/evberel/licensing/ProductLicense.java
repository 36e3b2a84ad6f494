package com.evberel.licensing;

import com.evberel.helper.SIGNificantLog;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import exceptions.ProductLicenseException;

/**
 * A product license: a signed XML document issued by the license server for one licensee
 * ("IssuedTo"). It is kept as the received bytes, so it is saved unchanged.
 *
 * <p>A license is only valid when its XML signature verifies against the license issuer's key.
 * This build carries no issuer key, so no license can be verified: {@link #checkValid} refuses
 * every license, and licensed features stay locked.</p>
 */
public class ProductLicense {

	private static final Namespace XMLDSIG = Namespace.getNamespace("http://www.w3.org/2000/09/xmldsig#");

	private final byte[] mLicenseData;
	private final String mIssuedTo;
	private boolean mValid = false;

	private ProductLicense(byte[] licenseData, String issuedTo) {
		mLicenseData = licenseData;
		mIssuedTo = issuedTo;
	}

	public static ProductLicense FromByteArray(byte[] data) throws ProductLicenseException {
		if (data == null)
			throw new ProductLicenseException("No license data.");

		try {
			Document document = new SAXBuilder().build(new ByteArrayInputStream(data));
			Element root = document.getRootElement();
			String issuedTo = root.getChildTextTrim("IssuedTo", root.getNamespace());
			return new ProductLicense(data, issuedTo);
		} catch (Exception e) {
			throw new ProductLicenseException("The license is no valid XML document.", e);
		}
	}

	public static ProductLicense FromXmlString(String xml) throws ProductLicenseException {
		if (xml == null)
			throw new ProductLicenseException("No license data.");

		return FromByteArray(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Null when there is no readable license at the path.
	 */
	public static ProductLicense loadFromFile(String path) {
		File file = new File(path);
		if (!file.isFile())
			return null;

		try {
			return FromByteArray(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			SIGNificantLog.w("Significant", "ProductLicense, loadFromFile failed: " + e.getMessage());
			return null;
		}
	}

	public void save2File(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(mLicenseData);
		} catch (IOException e) {
			SIGNificantLog.w("Significant", "ProductLicense, save2File failed: " + e.getMessage());
		}
	}

	/**
	 * Checks the license's signature. Sets and returns the valid flag.
	 */
	public boolean checkValid() throws ProductLicenseException {
		mValid = false;

		Element root;
		try {
			root = new SAXBuilder().build(new ByteArrayInputStream(mLicenseData)).getRootElement();
		} catch (Exception e) {
			throw new ProductLicenseException("The license is no valid XML document.", e);
		}

		if (root.getChild("Signature", XMLDSIG) == null)
			throw new ProductLicenseException("The license is not signed.");

		// The signature can only be checked against the issuer's key, which this build does not
		// carry; an unverifiable license is not valid.
		throw new ProductLicenseException("The license signature cannot be verified: no license issuer key is available.");
	}

	public boolean isValid() {
		return mValid;
	}

	public void setValid(boolean valid) {
		mValid = valid;
	}

	public String getIssuedTo() {
		return mIssuedTo;
	}
}
