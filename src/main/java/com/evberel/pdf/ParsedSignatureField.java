/*
 * Adds required and signed flags and two bio-data strings to a signature field.
 */
package com.evberel.pdf;

public class ParsedSignatureField extends SignatureField
{
	public boolean mIsRequired;
	public boolean mSigned;

	public String mBioData;
	public String mBioDataCertificateInfo;
}
