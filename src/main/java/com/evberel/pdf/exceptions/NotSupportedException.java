/*
 * Checked exception type with only the default constructor and a serial version id.
 */
package com.evberel.pdf.exceptions;

public class NotSupportedException extends Exception {
	private static final long serialVersionUID = 2777339013690508060L;
}
