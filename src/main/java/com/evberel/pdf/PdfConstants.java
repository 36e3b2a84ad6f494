/*
 * Shared string names for PDF dictionary keys and values, names for custom entries, and integer
 * certification levels. All of them are static, so any class reads them without an instance.
 */
package com.evberel.pdf;

public class PdfConstants
{
    /***************************************************************************
     * strings for pdf gen
     **************************************************************************/
    public static String pdfnet = "YOUR_PDFNET_LICENSE_KEY";

    /**
     * Adobe PdfName Constants
     */
    public static final String PdfNameAdobePpkLite = "Adobe.PPKLite";
    /**
     * Each name is written without the leading slash that marks a name in PDF syntax, so "Annot"
     * stands for /Annot.
     */
    public static final String PdfNameAnnot = "Annot";
    public static final String PdfNameByteRange = "ByteRange";
    public static final String PdfNameContactInfo = "ContactInfo";
    public static final String PdfNameContents = "Contents";
    public static final String PdfNameF = "F";
    public static final String PdfNameFilter = "Filter";
    /**
     * SubFilter values that name the PKCS#7 signature encodings: a detached signature, or one over
     * a SHA-1 digest.
     */
    public static final String PdfNameFilterDetached = "adbe.pkcs7.detached";
    public static final String PdfNameFilterSha1 = "adbe.pkcs7.sha1";
    public static final String PdfNameFt = "FT";
    public static final String PdfNameLocation = "Location";
    public static final String PdfNameP = "P";
    public static final String PdfNameReason = "Reason";
    public static final String PdfNameRect = "Rect";
    public static final String PdfNameSig = "Sig";
    public static final String PdfNameSubFilter = "SubFilter";
    public static final String PdfNameSubtype = "Subtype";
    public static final String PdfNameT = "T";
    /**
     * The signing time is stored under the short key M, not under a name spelled Time.
     */
    public static final String PdfNameTime = "M";
    public static final String PdfNameType = "Type";
    public static final String PdfNameV = "V";
    /**
     * Key of the interactive form dictionary in the document catalog.
     */
    public static final String AcroForm = "AcroForm";
    public static final String Version = "version";

    public static final String EvberelSignature = "evberel_signature";

    public static final String EncContainerName = "EncContainer";
    public static final String EncCertName = "EncCert";
    public static final String EncSigName = "EncSig";
    /**
     * Differs from EncSigName only in letter case, and PDF names are case-sensitive, so the two
     * constants are separate keys.
     */
    public static final String EncSigOld = "Encsig";

    public static final String CustomFieldsName = "CustomFields";
    public static final String EmbeddedFiles = "EmbeddedFiles";


    /**
     * Values 1 to 3 match the permission levels of the PDF DocMDP transform, and 0 marks a
     * signature that does not certify the document.
     */
    public static int CertifyLevelNotCertified = 0;
    public static int CertifyLevelNoChangesAllowed = 1;
    public static int CertifyLevelFormFilling = 2;
    public static int CertifyLevelFormFillingAndAnnotations = 3;
}
