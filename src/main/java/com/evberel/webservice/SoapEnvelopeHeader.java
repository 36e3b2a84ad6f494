package com.evberel.webservice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The SOAP header sent with the web service calls. While a web service session is enabled and
 * valid it holds a WS-Security UsernameToken with the session's user and password; otherwise it
 * is empty and no header is sent.
 */
public class SoapEnvelopeHeader {
    public static final String NAMESPACE_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String PASSWORD_TEXT_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

    private Element[] mHeader = new Element[0];

    /**
     * Builds the security header from the session, or clears it when the session is null,
     * disabled or expired.
     */
    public void generateSecurityHeaderFromWebServiceSession(WebServiceSession session) {
        if (session == null || !session.isWebServiceSessionEnabled() || !session.isSessionStillValid()) {
            mHeader = new Element[0];
            return;
        }

        Element security = new Element().createElement(NAMESPACE_WSSE, "Security");
        security.setPrefix("wsse", NAMESPACE_WSSE);

        Element usernameToken = security.createElement(NAMESPACE_WSSE, "UsernameToken");
        Element username = usernameToken.createElement(NAMESPACE_WSSE, "Username");
        username.addChild(Node.TEXT, session.getUser());
        Element password = usernameToken.createElement(NAMESPACE_WSSE, "Password");
        password.setAttribute(null, "Type", PASSWORD_TEXT_TYPE);
        password.addChild(Node.TEXT, session.getPassword());

        usernameToken.addChild(Node.ELEMENT, username);
        usernameToken.addChild(Node.ELEMENT, password);
        security.addChild(Node.ELEMENT, usernameToken);

        mHeader = new Element[] { security };
    }

    /**
     * @return the header elements, empty when there is no session
     */
    public Element[] getHeader() {
        return mHeader;
    }

    /**
     * @return the SHA-1 hash of the input as lower-case hex
     */
    public static String SHAsum(byte[] input) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(input);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
