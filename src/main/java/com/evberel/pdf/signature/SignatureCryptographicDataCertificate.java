package com.evberel.pdf.signature;

/**
 * Certificate data is used to sign the pdf signature on a cryptographic base.
 */
public class SignatureCryptographicDataCertificate extends SignatureCryptographicData
{
    /*
     * Resource id of the certificate (*.pfx).
     */
    public int mCertificateResourceId;

    /*
     * Certificate password - necessary for opening *pfx file.
     */
    public String mCertificatePassword;
}
