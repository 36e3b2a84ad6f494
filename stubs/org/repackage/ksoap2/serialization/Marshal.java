/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers; see SoapSerializationEnvelope for how objects are
 * written to and read from SOAP messages.
 */
package org.repackage.ksoap2.serialization;

import java.io.IOException;

import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

/** Writes and reads the content of the elements of one mapped type. */
public interface Marshal {

    /** Called on the element's start tag; should leave the parser on its end tag. */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException;

    /** Writes the content (text or child elements) of the element that holds instance. */
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    /** Adds this marshal's mappings to the envelope. */
    void register(SoapSerializationEnvelope envelope);
}
