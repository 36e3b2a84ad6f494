/*
 * Selected strings; PdfFormsFiller writes none as an empty string, one as text and more as an
 * array.
 */
package com.evberel.pdf.forms;

import java.util.ArrayList;

public class PdfFormFieldValueListBox extends PdfFormFieldValue {

	public ArrayList<String> mSelectedItems;
	
	public PdfFormFieldValueListBox() {
		mFieldValueType = FieldValueTypes.ListBox;
	}

}
