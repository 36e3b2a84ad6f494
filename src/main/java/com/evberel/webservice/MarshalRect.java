/*
 * Registers Rect under the PdfRectangle type name with a ksoap2 envelope and keeps that envelope
 * for writing. Reading always returns a new empty Rect without touching the parser. Writing
 * delegates to the stored envelope's writeObjectBody, so register must be called before
 * writeInstance, or nothing is written.
 */
package com.evberel.webservice;

import java.io.IOException;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.Marshal;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class MarshalRect implements Marshal {
	SoapSerializationEnvelope meinSoapSerializationEnvelope;
	
	public MarshalRect() {
		
	}
	
	public Object readInstance(XmlPullParser parser, String namespace, String name,
			PropertyInfo expected) throws IOException, XmlPullParserException {
		return new Rect();
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd,"PdfRectangle", Rect.class, this);
		// The envelope is kept so writeInstance can reuse its body writer; a later register call
		// replaces it.
		meinSoapSerializationEnvelope = envelope;
	}
	
	public void register(SoapSerializationEnvelope envelope, String namespace) {
		envelope.addMapping(namespace,"PdfRectangle", Rect.class, this);
		meinSoapSerializationEnvelope = envelope;
	}

	public void writeInstance(XmlSerializer serializer, Object instance)
			throws IOException {
		if (meinSoapSerializationEnvelope != null) {
			// The cast throws ClassCastException for an instance that is not KvmSerializable.
			meinSoapSerializationEnvelope.writeObjectBody(serializer, (KvmSerializable) instance);
		}
	}

}
