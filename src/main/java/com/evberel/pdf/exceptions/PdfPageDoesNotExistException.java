/*
 * Checked exception type constructed from an int page number.
 */
package com.evberel.pdf.exceptions;

public class PdfPageDoesNotExistException extends Exception {

	private static final long serialVersionUID = 2178665114185559810L;

	public PdfPageDoesNotExistException(int pageNumberWithExistentPageInformation) {
		
	}
}
