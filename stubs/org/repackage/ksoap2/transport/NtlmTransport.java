/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: the SOAP transport for servers that ask for NTLM
 * (Windows) authentication. The NTLM handshake itself is handed on to the JDK's
 * HttpURLConnection, which answers an "WWW-Authenticate: NTLM" challenge with the credentials
 * given here (as DOMAIN\\user when a domain is set). Wrong credentials end in status 401,
 * thrown as HttpResponseException.
 */
package org.repackage.ksoap2.transport;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.List;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class NtlmTransport extends Transport {
    private String user;
    private String password;
    private String domain;

    public NtlmTransport(String url, int timeout) {
        super(url, timeout);
    }

    /** @param workstation not sent; the JDK names this host itself */
    public void setCredentials(String user, String password, String workstation, String domain) {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        final String login = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
        final char[] secret = password == null ? new char[0] : password.toCharArray();
        Authenticator authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, secret);
            }
        };
        return post(soapAction, envelope, headers, authenticator);
    }
}
