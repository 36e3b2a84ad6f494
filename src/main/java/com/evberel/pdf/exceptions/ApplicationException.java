/*
 * Checked exception type whose two constructors take a message, one also taking an inner
 * exception.
 */
package com.evberel.pdf.exceptions;

public class ApplicationException extends Exception {
	private static final long serialVersionUID = 4532269613165802714L;

	public ApplicationException(String detailMessage) {
	}

	public ApplicationException(String detailMessage, Exception e) {
	}
}
