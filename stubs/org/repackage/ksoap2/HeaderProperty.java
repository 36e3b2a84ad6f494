/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers: one HTTP header, as sent with a SOAP request or
 * received with a response.
 */
package org.repackage.ksoap2;

public class HeaderProperty {
    private String key;
    private String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
