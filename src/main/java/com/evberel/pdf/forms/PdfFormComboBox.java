/*
 * Adds list entries, a current value and an editable flag to PdfForm.
 */
package com.evberel.pdf.forms;

import java.util.ArrayList;

public class PdfFormComboBox extends PdfForm {

	public ArrayList<PdfFormListBoxEntry> mItems;
	public String mValue;
	public boolean mIsEditable;
	
}
