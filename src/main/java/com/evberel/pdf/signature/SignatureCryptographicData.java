package com.evberel.pdf.signature;

/**
 * Base for the cryptographic data of a signature field.
 */
public class SignatureCryptographicData
{
    /*
     * Used Hash Algorithm in this Signature Field.
     */
    public String mHashAlgorithm;

}
