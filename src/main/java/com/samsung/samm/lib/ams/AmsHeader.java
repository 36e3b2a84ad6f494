package com.samsung.samm.lib.ams;

/**
 * The AmsHeader class implements the header of SAMM file.
 * <ul>
 * <li> 3 bytes "AMS", two bytes 0xFF, then the 7 byte vendor string</li>
 * </ul>
 */
public class AmsHeader {
    /**
     * The array is static, so every instance rewrites the same 12 bytes with the same content.
     */
    private static final byte[] bytes = new byte[12];

    public AmsHeader() {
        byte[] signature = "AMS".getBytes();
        byte[] vendor = "Samsung".getBytes();

        int offset = 0;
        System.arraycopy(signature, 0, bytes, offset, 3);
        offset += 3;

        // Bytes 3 and 4 are 0xFF. The 7 vendor bytes then fill 5..11, since 3 + 2 + 7 = 12.
        bytes[offset + 0] = ((byte) (-1));
        bytes[offset + 1] = ((byte) (-1));
        offset += 2;

        System.arraycopy(vendor, 0, bytes, offset, 7);
    }
}
