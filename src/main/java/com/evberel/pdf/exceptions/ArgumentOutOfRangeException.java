/*
 * Checked exception type with a no-argument constructor and one that takes a string.
 */
package com.evberel.pdf.exceptions;

public class ArgumentOutOfRangeException extends Exception {
	private static final long serialVersionUID = -4931751688199895688L;

	public ArgumentOutOfRangeException() {
	}

	public ArgumentOutOfRangeException(String string) {
	}
}
