package com.evberel.helper;

/**
 * Holds the error codes used by Significant.
 * 
 */
public class SignOnPhoneErrors{

	/**
	 * Task has no description 
	 */
	public static final String ERROR_TOKEN_TASK_HAS_NO_DESCRIPTION = "ERR0004";
	/**
	 * No task was found
	 */
	public static final String ERROR_NO_TASK_FOUND = "ERR0002";
	/**
	 * Invalid token length
	 */
	public static final String ERROR_TOKEN_INVALID_LENGTH = "ERR0003";
	/**
	 * Device is not allowed 
	 */
	public static final String ERROR_DEVICE_IS_NOT_ALLOWED_TO_SIGN = "Device is not allowed to sign";
	/**
	 * Finger is not allowed
	 */
	public static final String ERROR_FINGER_IS_NOT_ALLOWED_TO_SIGN = "Finger is not allowed to sign";
	/**
	 * Token doesn't exist anymore
	 */
	public static final String ERROR_TOKEN_DOES_NOT_EXIST_ANYMORE = "Token does not exist anymore";

	/**
	 * Invalid link is provided
	 */
	public static final String ERROR_INVALID_LINK="Invalid link error";
	/**
	 * Task was already processed
	 */
	public static final String ERROR_TASK_ALREADY_PROCESSED = "ERR0005";
	/**
	 * Token has the wrong task type
	 */
	public static final String ERROR_TOKEN_WRONG_TASK_TYPE = "ERR0006";
	/**
	 * Token was modified
	 */
	public static final String ERROR_TOKEN_WAS_MODIFIED = "ERR0007";
	/**
	 * Device not compatible with the accessory
	 */
	public static final String ERROR_DEVICE_NOT_COMPATIBLE_WITH_ACCESSORY = "ERR_ACCESSORY_0001";
	/**
	 * Accessory device was detached
	 */
	public static final String ERROR_ACCESSORY_DEVICE_DETACHED = "ERR_ACCESSORY_0002";
	
}
