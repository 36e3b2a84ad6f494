/*
 * Stores the values of one license activation-state update and serialises them as an
 * UpdateLicenseActiveStateConfiguration XML string. The constructor sets every field and no setter
 * exists, so the XML reflects the constructor arguments. ToXml writes Email, ProductString,
 * ProductVersionString, ProductReleaseDate, ClientIdentifier and ActiveState in that order, and
 * toXMLString turns the element into text.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class UpdateLicenseActiveStateConfiguration {
	
	// field attributes
	private String mClientIdentifier;
    private String mEmail;
	private boolean mActivate;
	private String mProduct;
    private String mProductVersion;
    private String mProductReleaseDate;

	public static String PLATFORM_ID = "Android";

	//XmlTags
	public static final String XmlContentActiveStateDisabled = "<ActiveState>0</ActiveState>";
	public static final String XmlRootNode	                = "UpdateLicenseActiveStateConfiguration";
	public static final String XmlNameEmail			        = "Email";
	public static final String XmlNameProductString         = "ProductString";
	public static final String XmlNameProductVersionString  = "ProductVersionString";
	public static final String XmlNameProductReleaseDate    = "ProductReleaseDate";
	public static final String XmlNameClientIdentifier	    = "ClientIdentifier";
	public static final String XmlNameActiveState			= "ActiveState";

	public UpdateLicenseActiveStateConfiguration(String clientIdentifier, String email, String product, String productVersion, String productReleaseDate, boolean activate) {
		this.mClientIdentifier = clientIdentifier;
		this.mEmail = email;
		this.mActivate = activate;
		this.mProduct = product;
		this.mProductVersion = productVersion;
		this.mProductReleaseDate = productReleaseDate;
	}

	// private methods
	private Element ToXml() {
		// Root Node
		Element rootElement = new Element(XmlRootNode);

		// Email Node
		Element emailElement = new Element(XmlNameEmail);
		emailElement.setText(mEmail);
		rootElement.addContent(emailElement);

        // Product String Node
        Element productElement = new Element(XmlNameProductString);
        productElement.setText(mProduct);
        rootElement.addContent(productElement);

        // Product Version Node
        Element productVersionElement = new Element(XmlNameProductVersionString);
        productVersionElement.setText(mProductVersion);
        rootElement.addContent(productVersionElement);

        // Product Release Date
        Element productReleaseDateElement = new Element(XmlNameProductReleaseDate);
        productReleaseDateElement.setText(mProductReleaseDate);
        rootElement.addContent(productReleaseDateElement);

		// ClientIdentifier Node
		Element clientIdentifierElement = new Element(XmlNameClientIdentifier);
		clientIdentifierElement.setText(mClientIdentifier);
		rootElement.addContent(clientIdentifierElement);

		// ActiveState Node
		Element activeStateElement = new Element(XmlNameActiveState);
		// Written as "1" for true and "0" for false, the same form TransactionInformation uses for
		// its flag.
		activeStateElement.setText(mActivate?"1":"0");
		rootElement.addContent(activeStateElement);

		return rootElement;
	}

	public String toXMLString() {
		// Each call builds a fresh element tree, so the returned string always reflects the
		// current field values.
		return XmlHandling.elementToString(ToXml());
	}
}
