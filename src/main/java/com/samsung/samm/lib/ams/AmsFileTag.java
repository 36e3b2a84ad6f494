package com.samsung.samm.lib.ams;

/**
 * The AmsFileTag class implements the sub tag of signature of SAMM Object.
 * <ul>
 * <li> Tag - 3 bytes "AMS" followed by the byte -18</li>
 * </ul>
 */
public class AmsFileTag {
    /**
     * One shared 4-byte array: "AMS" at 0..2, and every constructor writes -18 at 3.
     */
    private static final byte[] bytes = new byte[4];

    public AmsFileTag() {

        byte[] signature = "AMS".getBytes();

        int offset = 0;

        System.arraycopy(signature, 0, bytes, offset, 3);
        offset += 3;

        bytes[offset] = ((byte) (-18));
    }
}
