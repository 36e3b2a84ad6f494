package com.evberel.helper;

import android.os.Bundle;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers that read signature settings from a HashMap or Bundle of string parameters. A
 * null container throws IllegalArgumentException, and a missing key gives each getter's own
 * default.
 */
public final class SignatureParams
{
	
	/**
	 * A missing "sigType" gives biometricsignature. A value that matches no constant after
	 * lowercasing gives UNKNOWN instead of throwing.
	 */
	public static SigType getSigType(HashMap<String, String> params)
	{
		String sigType = getGenericParamValue(params, "sigType");
		// Wenn nicht vorhanden, nehmen wir eine Standard biometrische Unterschrift.
		if (sigType == null)
			return SigType.biometricsignature;
		try 
		{
			// Lowercasing lets any casing match the lowercase constants. The root locale keeps the
			// mapping the same whatever the device language.
			return SigType.valueOf(sigType.toLowerCase(Locale.ROOT));
		}
		catch(Exception ex) { return SigType.UNKNOWN; }
	}
	
	/**
	 * Same lookup as the map version, but a non-null allowedSignatureType always decides the
	 * result, even when "sigType" names a valid type.
	 */
	public static SigType getSigType(final Bundle params, AllowedSignatureTypes allowedSignatureType)
	{
		String sigType = getGenericParamValue(params, "sigType");
		// Wenn nicht vorhanden
		if (sigType == null && allowedSignatureType == null)
			return SigType.biometricsignature;
		
		SigType sigTypeReturn;
		try 
		{
			// When "sigType" is missing and allowedSignatureType is set, toLowerCase throws here.
			// The result then falls to UNKNOWN and is overwritten below.
			sigTypeReturn = SigType.valueOf(sigType.toLowerCase(Locale.ROOT));
		}
		catch(Exception ex) { sigTypeReturn = SigType.UNKNOWN; }
		
		// Nur nochmal der allowedSignatureType-Member hat den Vorrang.
		if (allowedSignatureType != null)
			sigTypeReturn = allowedSignatureType.mSigType;
		
		return sigTypeReturn;
	}
	
	/**
	 * A missing "positioning" gives onpage, and an unrecognised value gives UNKNOWN.
	 */
	public static SigPositioningType getSigPositioning(HashMap<String, String> params)
	{
		String positioningType = getGenericParamValue(params, "positioning");
		// Wenn nicht vorhanden, nehmen wir eine Seitenpositionierte Unterschrift.
		if (positioningType == null)
			return SigPositioningType.onpage;
		
		SigPositioningType type;
		try
		{
			type = SigPositioningType.valueOf(positioningType.toLowerCase(Locale.ROOT));
		}
		catch(IllegalArgumentException ex) { type = SigPositioningType.UNKNOWN; }
		
		return type == null ? SigPositioningType.UNKNOWN : type;
	}
	
	public static SigPositioningType getSigPositioning(final Bundle params)
	{
		String positioningType = getGenericParamValue(params, "positioning");
		// Wenn nicht vorhanden, nehmen wir eine Seitenpositionierte Unterschrift.
		if (positioningType == null)
			return SigPositioningType.onpage;
		
		SigPositioningType type;
		try
		{
			type = SigPositioningType.valueOf(positioningType.toLowerCase(Locale.ROOT));
		}
		catch(IllegalArgumentException ex) { type = SigPositioningType.UNKNOWN; }
		
		return type == null ? SigPositioningType.UNKNOWN : type;
	}
	
	/**
	 * Returns the field descriptor text, which should be used. Will respect any
	 * parameter in the text, such as the current date, current time, in specific
	 * date or time formats.
	 */
	public static String getSigFieldDescriptorText(final Bundle params)
	{
		// Auslesen 
		String fd = getGenericParamValue(params, "fd");
		// Each placeholder is filled only when its own format parameter is present. Otherwise
		// "#date#" or "#time#" stays in the text literally.
		if (fd != null)
		{
			String dateFormat = getGenericParamValue(params, "fd_dateformat");
			if (dateFormat != null && fd.contains("#date#"))
			{
				// Locale.US keeps month and weekday names in the pattern in English whatever the
				// device language.
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
				fd = fd.replaceAll("#date#", formatter.format(new Date()));
			}

			// Date and time are read from separate new Date() calls, so they can differ by the
			// moment between them.
			String timeFormat = getGenericParamValue(params, "fd_timeformat");
			if (timeFormat != null && fd.contains("#time#"))
			{
				SimpleDateFormat formatter = new SimpleDateFormat(timeFormat, Locale.US);
				fd = fd.replaceAll("#time#", formatter.format(new Date()));
			}
		}
		
		return fd;
	}
	
	// ----------------------------------------------------------------------------------------
	// Generic parameter handling
	// ----------------------------------------------------------------------------------------
	/**
	 * Returns string value for passed key from the parameter bag.
	 * 
	 * @param params - The passed parameter map
	 * @param key - The key from the parameters to retrieve
	 * @return - String value or null, if none was found
	 */
	private static String getGenericParamValue(final HashMap<String, String> params, final String key)
	{
		if (checkForRightParams(params))
			return params.get(key);
		return null;
	}
	
	/**
	 * Checks, if the passed HashMap is not null. Throws exception if this is not correct.
	 */
	private static boolean checkForRightParams(final HashMap<String, String> params)
	{
		// Nullness is the only check. A bag without the key still passes and yields null from get.
		if (params == null)
			throw new IllegalArgumentException("Params must not be null");
		return true;
	}
	
	/**
	 * Returns string value for passed key from the parameter bag.
	 * 
	 * @param params - The passed bundle
	 * @param key - The key from the parameters to retrieve
	 * @return - String value or null, if none was found
	 */
	public static String getGenericParamValue(final Bundle params, final String key)
	{
		if (checkForRightParams(params))
			return params.getString(key);
		return null;
	}
	
	/**
	 * Returns a boolean value for passed key from the parameter bag.
	 * 
	 * @param params - The passed bundle
	 * @param key - The key from the parameters to retrieve
	 * @return - true for "1" or "true", otherwise false
	 */
	public static Boolean getGenericBooleanParamValue(final Bundle params, final String key)
	{
		if (checkForRightParams(params))
			return ("1".equalsIgnoreCase(params.getString(key)) || Boolean.parseBoolean(params.getString(key)));
		return null;
	}
	
	/**
	 * Checks, if the passed bundle is not null. Throws exception if this is not correct.
	 */
	private static boolean checkForRightParams(final Bundle params)
	{
		if (params == null)
			throw new IllegalArgumentException("Params must not be null");
		return true;
	}
	
	/**
	 * Retrieves the correct 'TransactionModeType' for the passed bundle, based on
	 * parameter 'trModType'. It returns null, if no enum value could be found for the passed value.
	 */
	public static TransactionModeType getTransactionModeType(final Bundle params)
	{
		// Starts as "" so the warning has a value when the bundle lookup itself throws.
		String transactionModeTypeStr = "";
		try
		{
			// Null check happens in the called method
			transactionModeTypeStr = getGenericParamValue(params, "trModType");
			// Unlike the other getters, there is no lowercasing, so the value must match the
			// constant name exactly. A missing key makes valueOf throw, and a null bundle's
			// exception is caught too, so both end as null.
			return TransactionModeType.valueOf(transactionModeTypeStr);
		}
		catch(Exception ex)
		{
			SIGNificantLog.w("Significant", "Failed to retrieve 'TransactionModeType'-enum value for 'trModType': " + transactionModeTypeStr);
			return null;
		}
	}
}
