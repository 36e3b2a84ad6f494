/*
 * Checked exception type with only the implicit default constructor.
 */
package com.evberel.pdf.exceptions;

public class TypewriterAnnotationInvalidFontNameException extends Exception {
	private static final long serialVersionUID = 8035750273080043243L;
}
