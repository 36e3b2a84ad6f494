/*
 * Checked exception type with a single no-argument constructor.
 */
package com.evberel.pdf.exceptions;

public class PdfReadPasswordIsInvalidException extends Exception {

	private static final long serialVersionUID = 3924956825667285614L;
	
	public PdfReadPasswordIsInvalidException() {

	}

}
