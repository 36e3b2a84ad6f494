/*
 * Checked exception type that carries no data and is built with no arguments.
 */
package com.evberel.pdf.exceptions;

public class PdfReadPasswordIsRequiredException extends Exception {

	private static final long serialVersionUID = 9071150743903518082L;
	
	public PdfReadPasswordIsRequiredException() {

	}

}
