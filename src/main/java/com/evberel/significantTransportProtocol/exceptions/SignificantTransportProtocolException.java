/*
 * Checked exception for malformed protocol data, such as the negative or oversized length rejected
 * by Utf8StringDataType. It takes a message and optionally a causing exception.
 */
package com.evberel.significantTransportProtocol.exceptions;

public class SignificantTransportProtocolException extends Exception
{
	public SignificantTransportProtocolException()
	{
		super();
	}

	public SignificantTransportProtocolException(String message)
	{
		super(message);
	}

	public SignificantTransportProtocolException(String message, Exception source)
	{
		super(message, source);
	}

	private static final long serialVersionUID = -6779168268758286714L;
}
