package com.evberel.pdf.signature;

/**
 * Combined information to hold all relevant signature information in one place.
 */
public class SignaturePreparationConfiguration
{
    /*
     * The name of the Existing Signature Field in the Form
     */
    public String mExistingSignatureFieldName;

    /*
     * True, iff a PDF/A compliant signature shall be produced
     */
    public boolean mPdfACompliantSignature;

    /*
     * The description of the signature in the document.
     */
    public SignatureInformation mSignatureInformation;

    /*
     * The position and the size of the signature within the document.
     */
    public SignatureLocation mSignatureLocation;
}
