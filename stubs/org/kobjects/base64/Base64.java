/*
 * Stand-in for org.kobjects.base64.Base64, which ships inside kSOAP2 (not served by any
 * registry). Own code over java.util.Base64: encode writes one line without breaks, decode skips
 * line breaks and other characters outside the Base64 alphabet.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
