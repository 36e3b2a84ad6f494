/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: serialises the envelope with kXML
 * (net.sf.kxml:kxml2), POSTs it with java.net.HttpURLConnection (SOAP 1.2: Content-Type
 * application/soap+xml with the action; SOAP 1.1: text/xml and a SOAPAction header) together
 * with the caller's header properties, and parses the answer into the envelope. A 200/202 answer
 * and a 500 answer carrying a SOAP fault are parsed; every other status throws
 * HttpResponseException with the status and the response headers (redirects are not followed
 * here; the caller follows them). Since the JDK's HttpURLConnection refuses to set a Connection
 * header, "Connection: close" is honoured by disconnecting after the answer.
 */
package org.repackage.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public abstract class Transport {
    protected String url;
    protected int timeout;

    /** When set, requestDump and responseDump keep the last request and response. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Each call opens its own connection, so there is no state to drop. */
    public void reset() {
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    /**
     * Sends the envelope and reads the answer into it.
     *
     * @return the response headers
     */
    public abstract List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException;

    /** The POST shared by the transports; authenticator, if not null, answers the server's challenges. */
    protected List<HeaderProperty> post(String soapAction, SoapEnvelope envelope, List headers, Authenticator authenticator)
            throws IOException, XmlPullParserException {
        byte[] request = createRequestData(envelope);
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        if (authenticator != null) {
            connection.setAuthenticator(authenticator);
        }
        String action = soapAction == null ? "" : soapAction;
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + action + "\"");
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
        }
        boolean close = false;
        if (headers != null) {
            for (Object o : headers) {
                HeaderProperty hp = (HeaderProperty) o;
                if (hp.getKey() == null || hp.getValue() == null) {
                    continue;
                }
                if ("Connection".equalsIgnoreCase(hp.getKey()) && "close".equalsIgnoreCase(hp.getValue())) {
                    close = true;
                } else {
                    connection.setRequestProperty(hp.getKey(), hp.getValue());
                }
            }
        }

        try {
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.close();

            int status = connection.getResponseCode();
            List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                for (String value : e.getValue()) {
                    responseHeaders.add(new HeaderProperty(e.getKey(), value));
                }
            }

            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = is == null ? new byte[0] : readAll(is);
            if (debug) {
                responseDump = new String(response, StandardCharsets.UTF_8);
            }

            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
                if (response.length > 0) {
                    parseResponse(envelope, response);
                }
            } else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && response.length > 0) {
                // A SOAP fault comes with status 500; anything else there is an HTTP error.
                try {
                    parseResponse(envelope, response);
                } catch (XmlPullParserException notSoap) {
                    throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, responseHeaders);
                }
            } else {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, responseHeaders);
            }
            return responseHeaders;
        } finally {
            if (close) {
                connection.disconnect();
            }
        }
    }

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer writer = new Serializer();
        writer.setOutput(bos, "UTF-8");
        envelope.write(writer);
        writer.flush();
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, byte[] response) throws IOException, XmlPullParserException {
        XmlPullParser parser = new Parser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(response), null);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlPullParserException(e);
        }
        envelope.parse(parser);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }

    /** kXML's parser under the renamed XmlPull interface. */
    static final class Parser extends KXmlParser implements XmlPullParser {
    }

    /** kXML's serializer under the renamed XmlPull interface. */
    static final class Serializer extends KXmlSerializer implements XmlSerializer {
    }
}
