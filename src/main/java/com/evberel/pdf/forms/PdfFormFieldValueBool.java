/*
 * Boolean value; the constructor sets the Bool tag that SetField checks before casting.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueBool extends PdfFormFieldValue {

	public boolean mValue;
	
	public PdfFormFieldValueBool() {
		mFieldValueType = FieldValueTypes.Bool;
	}

}
