package com.evberel.inapp.openiab;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Configuration of the OpenIAB stores.
 */
public class IABConfig {

	/**
	 * The public keys of the app stores, by store name, for verifying purchases. No store key is
	 * configured in this build.
	 */
	public static final Map<String, String> STORE_KEYS_MAP = Collections.emptyMap();

	/**
	 * The developer payload sent with a purchase of the item: the item's SKU and a random id, so
	 * each purchase request is told apart.
	 */
	public static String generateSKUPayloadString(String sku) {
		return sku + ":" + UUID.randomUUID();
	}
}
