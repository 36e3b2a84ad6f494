/*
 * Stand-in for the renamed XmlPull API that the app's kSOAP2 copy ships (org.repackage.xmlpull.v1).
 * kSOAP2 is not served by any registry; this is the project's own thin layer over the served
 * org.xmlpull.v1 API (net.sf.kxml:kxml2). It extends org.xmlpull.v1.XmlPullParserException, so
 * code that tests for the plain XmlPull exception also recognises this one.
 */
package org.repackage.xmlpull.v1;

/** A malformed or unexpected XML document met while reading a SOAP message. */
public class XmlPullParserException extends org.xmlpull.v1.XmlPullParserException {

    public XmlPullParserException(String message) {
        super(message);
    }

    /** Wraps an error of the underlying org.xmlpull.v1 parser. */
    public XmlPullParserException(org.xmlpull.v1.XmlPullParserException cause) {
        super(cause.getMessage(), null, cause);
    }
}
