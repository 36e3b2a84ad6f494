/*
 * Checked exception that addAttachment throws, passing the name of the null or empty argument.
 */
package com.evberel.pdf.exceptions;

public class ArgumentNullException extends Exception {

	private static final long serialVersionUID = 3235055854107496721L;
	
	public ArgumentNullException(String message, String argumentname) {
		
	}
	
	public ArgumentNullException(String argumentname) {
		
	}

}
