/*
 * Checked exception that PdfFormsFiller throws when the target field has its read-only flag set.
 */
package com.evberel.pdf.exceptions;

public class PdfFormsFillingFieldReadonlyException extends Exception {

	private static final long serialVersionUID = 227254484234481269L;
	
	public PdfFormsFillingFieldReadonlyException(String detailMessage) {

	}
}
