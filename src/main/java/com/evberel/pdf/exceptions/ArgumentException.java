/*
 * Checked exception type whose constructors take a parameter name, optionally preceded by a
 * message.
 */
package com.evberel.pdf.exceptions;

public class ArgumentException extends Exception {
	private static final long serialVersionUID = 7256194385457719992L;

	public ArgumentException(String paramName) {
	}

	public ArgumentException(String message, String paramName) {
	}
}
