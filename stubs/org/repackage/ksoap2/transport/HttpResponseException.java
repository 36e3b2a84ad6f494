/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: an HTTP answer that carries no SOAP envelope
 * (redirects, 401, 404, ...), with its status code (also in the message) and headers.
 */
package org.repackage.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.repackage.ksoap2.HeaderProperty;

public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final List<HeaderProperty> responseHeaders;

    public HttpResponseException(String message, int statusCode, List<HeaderProperty> responseHeaders) {
        super(message);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<HeaderProperty> getResponseHeaders() {
        return responseHeaders;
    }
}
