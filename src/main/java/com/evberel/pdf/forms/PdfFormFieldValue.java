/*
 * mKey picks the field; the type tag selects the cast in PdfFormsFiller.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValue {
	public enum FieldValueTypes
	{
		String,
		Bool,
		RadioButton,
		ListBox,
		ComboBox,
	}
	
	public FieldValueTypes mFieldValueType;
	public String mKey;
}
