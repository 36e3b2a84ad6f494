/*
 * Inherits mValue from the string value and retags it ComboBox, so the string cast in SetField
 * applies.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueComboBox extends PdfFormFieldValueString {

	public PdfFormFieldValueComboBox() {
		mFieldValueType = FieldValueTypes.ComboBox;
	}

}
