package com.evberel.crypto;

import android.util.Base64;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class Helper {
    private static SecretKey cachedKey; // Optimization
    private static String encodedKey = "BASE64_AES_KEY_PLACEHOLDER";

    /**
     * Returns the cached secret key. If cache is empty the key will be retrieved beforehand
     * @return the secret key
     * @throws IOException declared for callers
     */
    protected static SecretKey getSecretKey() throws IOException {
        return cachedKey == null ? createSecretKey() : cachedKey;
    }

    /**
     * Creates a secret key using the hard coded encodedKey and stores it as cachedKey to return without new creating the next time
     * @return the secret key
     * @throws IOException declared for callers
     */
    private static SecretKey createSecretKey() throws IOException {
        byte[] data = Base64.decode(encodedKey, Base64.DEFAULT);
        cachedKey = new SecretKeySpec(data, 0, data.length, "AES");
        return cachedKey;
    }
}
