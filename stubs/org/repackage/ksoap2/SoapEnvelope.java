/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: a SOAP 1.1 or 1.2 envelope that writes its header
 * elements (kDOM, from net.sf.kxml:kxml2) and body, and reads a response envelope back. The
 * body itself is written and read by SoapSerializationEnvelope; this class alone handles a
 * body that is a kDOM element, and faults.
 */
package org.repackage.ksoap2;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    /** SOAP 1.1 with the 1999 schema namespaces. */
    public static final int VER10 = 100;
    /** SOAP 1.1. */
    public static final int VER11 = 110;
    /** SOAP 1.2. */
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";

    public int version;
    /** Namespaces of this version: envelope, encoding, schema and schema instance. */
    public String env;
    public String enc;
    public String xsd;
    public String xsi;

    /** The object to send as the body. */
    public Object bodyOut;
    /** The body read from the response: an object, or a SoapFault. */
    public Object bodyIn;
    /** Header elements to send; null or empty sends no Header. */
    public Element[] headerOut;
    /** Header elements of the response. */
    public Element[] headerIn;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version == VER10) {
            xsd = XSD1999;
            xsi = XSI1999;
        } else {
            xsd = XSD;
            xsi = XSI;
        }
        if (version < VER12) {
            env = ENV;
            enc = ENC;
        } else {
            env = ENV2003;
            enc = ENC2003;
        }
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole envelope and ends the document. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            writer.startTag(env, "Header");
            for (Element header : headerOut) {
                header.write(writer);
            }
            writer.endTag(env, "Header");
        }
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
        writer.endDocument();
    }

    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(writer);
        }
    }

    /** Reads a response envelope: its header elements and its body (a fault or the result). */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Envelope");
            // The response decides the version: a SOAP 1.1 server may answer a 1.2 request.
            String responseEnv = parser.getNamespace();
            if (ENV.equals(responseEnv) || ENV2003.equals(responseEnv)) {
                env = responseEnv;
            }
            parser.nextTag();
            if ("Header".equals(parser.getName()) && env.equals(parser.getNamespace())) {
                ArrayList<Element> headers = new ArrayList<Element>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    headers.add(readElement(parser));
                }
                headerIn = headers.toArray(new Element[0]);
                parser.nextTag();
            }
            parser.require(XmlPullParser.START_TAG, env, "Body");
            parseBody(parser);
            parser.require(XmlPullParser.END_TAG, env, "Body");
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            if (e instanceof XmlPullParserException) {
                throw (XmlPullParserException) e;
            }
            throw new XmlPullParserException(e);
        }
    }

    /**
     * Called on the Body start tag; must leave the parser on the Body end tag. Reads the first
     * body element as a fault or as a kDOM element.
     */
    protected void parseBody(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (isFault(parser)) {
                bodyIn = readFault(parser);
            } else {
                bodyIn = readElement(parser);
            }
            parser.nextTag();
        }
    }

    protected boolean isFault(XmlPullParser parser) {
        return "Fault".equals(parser.getName()) && env.equals(parser.getNamespace());
    }

    protected SoapFault readFault(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        SoapFault fault = new SoapFault(version);
        fault.parse(parser);
        return fault;
    }

    /**
     * Reads the element at the parser's start tag into a kDOM element, up to its end tag.
     * Whitespace between child elements is dropped, so child indexes count elements and text.
     */
    public static Element readElement(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        Element element = new Element();
        element.setNamespace(parser.getNamespace());
        element.setName(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                element.addChild(Node.ELEMENT, readElement(parser));
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT || type == XmlPullParser.ENTITY_REF) {
                String text = parser.getText();
                if (text != null && text.trim().length() > 0) {
                    element.addChild(Node.TEXT, text);
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + element.getName());
            }
        }
        return element;
    }
}
