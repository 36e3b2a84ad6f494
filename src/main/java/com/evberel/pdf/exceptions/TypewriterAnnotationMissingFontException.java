/*
 * Checked exception type that declares no constructors, so only the default one exists.
 */
package com.evberel.pdf.exceptions;

public class TypewriterAnnotationMissingFontException extends Exception {
	private static final long serialVersionUID = 1645192124626334404L;
}
