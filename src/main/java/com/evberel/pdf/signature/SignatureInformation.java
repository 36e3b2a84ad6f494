package com.evberel.pdf.signature;

import android.graphics.Bitmap;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Date;

/**
 * Description of a signature that is written into the signature dictionary of the document:
 * the Adobe properties (reason, location, contact, signing time), the biometric container, custom
 * fields and the image that makes the signature's appearance.
 */
public class SignatureInformation
{
    /*
     * Reason of the signature (Reason entry); not written when empty.
     */
    public String mReason;

    /*
     * Location of the signing (Location entry); not written when empty.
     */
    public String mLocation;

    /*
     * Contact information of the signer (ContactInfo entry); not written when empty.
     */
    public String mContactInformation;

    /*
     * The encrypted biometric signature data container as XML string; not written when empty.
     */
    public String mEncryptedBiometricSignatureContainer;

    /*
     * Additional name/value pairs, written as CustomFields dictionary.
     */
    public ArrayList<BasicNameValuePair> mCustomFields;

    /*
     * Time of the signing; the current time is used when null.
     */
    public Date mLocalTimeInUtc;

    /*
     * Image shown as appearance of the signature field.
     */
    public Bitmap mSignatureAppearanceImage;
}
