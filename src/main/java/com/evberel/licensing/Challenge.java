package com.evberel.licensing;

import android.util.Base64;

import com.evberel.productusage.DeviceUuidFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The challenge of a license request: it identifies this device to the license portal, which
 * issues a license for it. It is appended to the request URL, so it is URL-safe Base64.
 */
public class Challenge {

	/**
	 * Null when the device has no identifier yet.
	 */
	public static String getChallengeAsString() {
		UUID deviceUuid = DeviceUuidFactory.getDeviceUuid();
		if (deviceUuid == null)
			return null;

		return Base64.encodeToString(deviceUuid.toString().getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
