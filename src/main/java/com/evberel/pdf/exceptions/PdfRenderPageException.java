/*
 * Checked exception type constructed with a single message string.
 */
package com.evberel.pdf.exceptions;

public class PdfRenderPageException extends Exception {
	private static final long serialVersionUID = 1235611402931662987L;

	public PdfRenderPageException(String detailMessage) {
	}
}
