/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: a plain HTTP(S) SOAP transport; see Transport.
 */
package org.repackage.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    /** @param timeout connect and read timeout in milliseconds */
    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return post(soapAction, envelope, headers, null);
    }
}
