/*
 * String value tagged String; the combo box value type subclasses it.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueString extends PdfFormFieldValue {

	public String mValue;
	
	public PdfFormFieldValueString() {
		mFieldValueType = FieldValueTypes.String;
	}
}
