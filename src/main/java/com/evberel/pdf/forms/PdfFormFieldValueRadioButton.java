/*
 * Holds a group name and an index joined by the separator in PdfFormsFiller, tagged RadioButton.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueRadioButton extends PdfFormFieldValue {

	public String mSelectedRadioButtonId;
	
	public PdfFormFieldValueRadioButton() {
		mFieldValueType = FieldValueTypes.RadioButton;
	}

}
