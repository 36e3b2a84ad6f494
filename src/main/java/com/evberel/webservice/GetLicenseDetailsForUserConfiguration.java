/*
 * Builds the request body for a license-details lookup: a GetLicenseDetailsForUser_v1 element with
 * one email child. toXMLString passes that element to XmlHandling.elementToString for its string
 * form.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class GetLicenseDetailsForUserConfiguration {
    // XML NODE NAMES
    public static final String XmlRootNode = "GetLicenseDetailsForUser_v1";
    public static final String XmlNameEmail = "email";

    // Object properties
    private String mEmail;

    public GetLicenseDetailsForUserConfiguration(String email) {
        mEmail = email;
    }

    private Element ToXml() {
        Element root = new Element(XmlRootNode);
        Element emailElement = new Element(XmlNameEmail);
        emailElement.setText(mEmail);
        root.addContent(emailElement);
        return root;
    }

    public String toXMLString() {
        return XmlHandling.elementToString(this.ToXml());
    }
}
