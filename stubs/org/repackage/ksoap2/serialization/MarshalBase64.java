/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers; see SoapSerializationEnvelope for how objects are
 * written to and read from SOAP messages.
 */
package org.repackage.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

/** Writes byte arrays as Base64 text (xsd:base64Binary) and reads them back. */
public class MarshalBase64 implements Marshal {
    public static Class BYTE_ARRAY_CLASS = new byte[0].getClass();

    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        try {
            return Base64.decode(parser.nextText());
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlPullParserException(e);
        }
    }

    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(Base64.encode((byte[]) instance));
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "base64Binary", BYTE_ARRAY_CLASS, this);
    }
}
