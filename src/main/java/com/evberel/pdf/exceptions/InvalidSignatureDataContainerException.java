/*
 * Checked exception type whose constructor takes a message, a serialized signature data container
 * and an inner exception.
 */
package com.evberel.pdf.exceptions;

public class InvalidSignatureDataContainerException extends Exception {

	private static final long serialVersionUID = -5034216540359409365L;

	public InvalidSignatureDataContainerException(String detailMessage,
												  String serializedSignatureDataContainer, Exception exception) {
	}

}
