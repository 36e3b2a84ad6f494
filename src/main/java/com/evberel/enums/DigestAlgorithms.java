package com.evberel.enums;

import android.os.Build;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

/**
 * CONSTANTS for the supported digest algorithms
 */
public final class DigestAlgorithms implements Serializable {
    /**
     * Static initializers run in declaration order. The mapping must be declared before the
     * constants, or the constructor would put into a null map.
     */
    private static final long serialVersionUID = -8996158066170597329L;

    /**
     * Container for fast a mapping from allowed string [no case sensitive]
     * values for digest algorithm to the corresponding enum value.
     */
    private static final HashMap<String, DigestAlgorithms> s_DigestAlgorithmsStringMapping = new HashMap<String, DigestAlgorithms>();

    /**
     * Static source data.
     */
    public static final DigestAlgorithms Md2 = new DigestAlgorithms((byte) 0, "Md2", "MD2");
    public static final DigestAlgorithms Md5 = new DigestAlgorithms((byte) 1, "Md5", "MD5");
    public static final DigestAlgorithms Sha1 = new DigestAlgorithms((byte) 2, "Sha1", "SHA-1");
    public static final DigestAlgorithms Sha256 = new DigestAlgorithms((byte) 3, "Sha256", "SHA-256");
    public static final DigestAlgorithms Sha384 = new DigestAlgorithms((byte) 4, "Sha384", "SHA-384");
    public static final DigestAlgorithms Sha512 = new DigestAlgorithms((byte) 5, "Sha512", "SHA-512");

    /**
     * The byte value of the constant.
     */
    private final byte _value;
    /**
     * The human readable string representation of the constant.
     */
    private final String _stringRepresentation;
    /**
     * The algorithm to get the message digest.
     */
    private final String _digestAlgorithm;

    /**
     * Constructor of for the Internal constants creation procedure.
     * @param value Byte value of the constant.
     * @param stringRepresentation Human readable string representation of the constant.
     * @param hashAlgorithm 
     * The algorithm to get the message digest.
     */
    private DigestAlgorithms(byte value, String stringRepresentation, String hashAlgorithm) {
        // Each constant registers itself under its lower-cased name during class initialization,
        // e.g. "Sha256" is stored as "sha256".
        s_DigestAlgorithmsStringMapping.put(stringRepresentation.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()), this);
        _value = value;
        _stringRepresentation = stringRepresentation;
        _digestAlgorithm = hashAlgorithm;
    }

    /**
     * The byte value of the constant.
     * @return The byte value of the constant.
     */
    public byte getValue() {
        return _value;
    }

    /**
     * The human readable string representation of the constant.
     */
    @Override
    public String toString() {
        return _stringRepresentation;
    }

    /**
     * Looks up the digest algorithm for a given string.
     * @param digestAlgorithm Algorithm as string.
     * @return The matching digest algorithm.
     */
    public static DigestAlgorithms fromString(String digestAlgorithm) {
        // Lookup lower-cases with the same locale choice as registration, so "SHA256" and "sha256"
        // both find Sha256. A null argument throws NullPointerException from toLowerCase.
        if (DigestAlgorithms.s_DigestAlgorithmsStringMapping.containsKey(digestAlgorithm.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault())) == true)
            return DigestAlgorithms.s_DigestAlgorithmsStringMapping.get(digestAlgorithm.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
        else
            throw new IllegalArgumentException("The digest algorithm '" + digestAlgorithm + "' is not supported.");
    }

    /**
     * Returns a message digest for this algorithm.
     * @return A message digest for this algorithm.
     * @throws NoSuchAlgorithmException
     */
    public MessageDigest getDigester() throws NoSuchAlgorithmException {
        // The JCA name differs from the display name, e.g. Sha1 uses "SHA-1". Availability depends
        // on the installed providers.
        return MessageDigest.getInstance(this._digestAlgorithm);
    }
}
