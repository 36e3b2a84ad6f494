/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: a SOAP fault read from a response, SOAP 1.1
 * (faultcode, faultstring, faultactor, detail) or SOAP 1.2 (Code/Value, Reason/Text, Role,
 * Detail). The detail is kept as a kDOM element (net.sf.kxml:kxml2), the Detail element itself.
 */
package org.repackage.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.xmlpull.v1.XmlPullParser;

public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;
    public String faultactor;
    /** The fault's detail element, or null when the fault has none. */
    public Node detail;
    public int version;

    public SoapFault(int version) {
        this.version = version;
    }

    /** Reads the Fault element at the parser's start tag, up to its end tag. */
    public void parse(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        Element fault = SoapEnvelope.readElement(parser);
        for (int i = 0; i < fault.getChildCount(); i++) {
            Element child = fault.getElement(i);
            if (child == null) {
                continue;
            }
            String name = child.getName();
            if ("faultcode".equals(name)) {
                faultcode = text(child);
            } else if ("faultstring".equals(name)) {
                faultstring = text(child);
            } else if ("faultactor".equals(name) || "Role".equals(name)) {
                faultactor = text(child);
            } else if ("detail".equals(name) || "Detail".equals(name)) {
                detail = child;
            } else if ("Code".equals(name)) {
                Element value = firstElement(child);
                faultcode = value != null ? text(value) : null;
            } else if ("Reason".equals(name)) {
                Element reasonText = firstElement(child);
                faultstring = reasonText != null ? text(reasonText) : null;
            }
        }
    }

    private static Element firstElement(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                return parent.getElement(i);
            }
        }
        return null;
    }

    private static String text(Element element) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.TEXT) {
                sb.append(element.getText(i));
            }
        }
        return sb.toString().trim();
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '" + faultactor
                + "' detail: " + detail;
    }
}
