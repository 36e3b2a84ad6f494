/*
 * Checked exception that PdfFormsFiller throws when no field matches the given key.
 */
package com.evberel.pdf.exceptions;

public class PdfFormsFillingFieldNotFoundException extends Exception {

	private static final long serialVersionUID = 7636783829178879225L;
	
	public PdfFormsFillingFieldNotFoundException(String detailMessage) {
		
	}

}
