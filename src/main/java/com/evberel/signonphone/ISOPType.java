package com.evberel.signonphone;

/**
 * This interface provides the method necessary to define a type, used in SignOnPhone Communication.
 */
public interface ISOPType
{
	/**
	 * Returns the corresponding integer value of the Type
	 */
	public int getValue();

}
