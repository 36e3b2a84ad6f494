/*
 * Adds current and default text, a maximum length, and multiline, password and file-select flags
 * to PdfForm.
 */
package com.evberel.pdf.forms;

public class PdfFormTextField extends PdfForm{

	public String mValue;
	public String mDefaultValue;
	public int mMaxLength;
	public boolean mIsMultiline;
	public boolean mIsPassword;
	public boolean mIsFileSelect;
}
