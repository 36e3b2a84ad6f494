package com.samsung.samm.lib.ams;

/**
 * The AmsSignature class holds the signature bytes of a SAMM file.
 */
public class AmsSignature {
    /**
     * Plain ASCII text, so 11 bytes in any ASCII-compatible default charset.
     */
    private static final byte[] bytes = "SAMSUNG AMS".getBytes();

    static {
        int length = bytes.length;
    }

    public AmsSignature() {
    }
}
