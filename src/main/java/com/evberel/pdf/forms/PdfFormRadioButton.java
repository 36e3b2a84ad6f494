/*
 * Adds checked state, group name, value and two radio button behaviour flags to PdfForm.
 */
package com.evberel.pdf.forms;

public class PdfFormRadioButton extends PdfForm {

	public boolean mIsChecked;
	public boolean mIsToggleToOff;
	public boolean mIsSelectInUnison;
	public String mGroupName;
	public String mValue;
	
}
