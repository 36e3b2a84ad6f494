/*
 * Checked exception type constructed with a message and, optionally, an inner exception.
 */
package com.evberel.pdf.exceptions;

public class NoInternetException extends Exception {
	private static final long serialVersionUID = -8687912250498589476L;

	public NoInternetException(String message) {
	}

	public NoInternetException(String message, Exception e) {
	}
}
