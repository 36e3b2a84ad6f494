/*
 * Adds a checked flag and a value string to the PdfForm fields.
 */
package com.evberel.pdf.forms;

public class PdfFormCheckBox extends PdfForm {

	public boolean mIsChecked;
	public String mValue;
	
}
