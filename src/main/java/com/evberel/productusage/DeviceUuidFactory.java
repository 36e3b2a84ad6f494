/*
 * Builds three process-wide identifiers once and serves them as licensing strings. The constructor
 * first moves three stored keys from the default shared preferences into "CachedPreferences". It
 * then fills each static field that is still null, using a stored value when present and otherwise
 * deriving a new one: the device UUID, the device-only UUID, and the first account name that looks
 * like an e-mail. The device UUID is computed first because the device-only UUID can fall back to
 * it. The static getters create a factory lazily when fields are missing and join the fields with
 * custom license information.
 */
package com.evberel.productusage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Creates and caches the {@link UUID}s identifying this device as well as the
 * E-mail address of an account registered on the device, if allowed.
 */
public class DeviceUuidFactory {

    /**
     * Keys in the "CachedPreferences" file; the migration also moves each of them out of the
     * default shared preferences.
     */
    public static final String PREFS_DEVICE_ID = "device_id";
    public static final String PREFS_DEVICE_ID_ONLY = "device_id_only";
    public static final String PREFS_CUSTOM_LICENSE_INFORMATION = "custom_license_information";

    // Based on the Android ID, or random if none is available
    private static UUID sUuid;

    // Based on the telephony device ID if allowed, otherwise the same as sUuid
    private static UUID sDeviceIdOnly;

    private static String sUserMail;

    /**
     * String forms cached next to the UUIDs; the string getters read these rather than the UUIDs.
     */
    private static String sUuidString;
    private static String sDeviceIdOnlyString;

    /**
     * For each key found in the old file, the value is committed to the new file before it is
     * removed from the old one. If the process stops between the two writes, the value stays in
     * the old file and is copied again on the next run.
     */
    @SuppressLint("ApplySharedPref")
    private void ensureSharedPrefsMigration(final Context context) {
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sharedPref = context.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);

        if (oldPrefs == null || sharedPref == null) {
            return;
        }

        if (oldPrefs.contains(PREFS_DEVICE_ID)) {
            sharedPref.edit().putString(PREFS_DEVICE_ID, oldPrefs.getString(PREFS_DEVICE_ID, null)).commit();
            oldPrefs.edit().remove(PREFS_DEVICE_ID).commit();
        }
        if (oldPrefs.contains(PREFS_DEVICE_ID_ONLY)) {
            sharedPref.edit().putString(PREFS_DEVICE_ID_ONLY, oldPrefs.getString(PREFS_DEVICE_ID_ONLY, null)).commit();
            oldPrefs.edit().remove(PREFS_DEVICE_ID_ONLY).commit();
        }
        if (oldPrefs.contains(PREFS_CUSTOM_LICENSE_INFORMATION)) {
            sharedPref.edit().putString(PREFS_CUSTOM_LICENSE_INFORMATION, oldPrefs.getString(PREFS_CUSTOM_LICENSE_INFORMATION, null)).commit();
            oldPrefs.edit().remove(PREFS_CUSTOM_LICENSE_INFORMATION).commit();
        }
    }

    public DeviceUuidFactory(Context context) {
        // Migrate from old shared prefs to new storage location
        ensureSharedPrefsMigration(context);

        // Read only after migration, so values moved from the old file are seen.
        SharedPreferences sharedPref = context.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);
        String deviceId = sharedPref.getString(PREFS_DEVICE_ID, null);
        String deviceIdOnly = sharedPref.getString(PREFS_DEVICE_ID_ONLY, null);

        // Checked again under the class lock, so concurrent constructors agree on one UUID. Later
        // constructions only refresh the cached string.
        if (sUuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sUuid == null) {
                    if (deviceId != null) {
                        sUuid = UUID.fromString(deviceId);
                        sUuidString = sUuid.toString();
                        SIGNificantLog.d("DeviceUuidFactory: Using UUID from shared preferences: " + deviceId);
                    } else {
                        // A name-based UUID of ANDROID_ID is the same every time for the same ID,
                        // so it can be rebuilt after storage is cleared. Without an ID a random
                        // UUID is used, and it is stored so it stays fixed.
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            if (androidId == null) {
                                sUuid = UUID.randomUUID();
                                SIGNificantLog.d("DeviceUuidFactory, a new randomUUID was created: " + sUuid.toString());
                            } else {
                                sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                SIGNificantLog.d("DeviceUuidFactory, a new androidId was created: " + sUuid.toString());
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        sUuidString = sUuid.toString();
                        // apply writes in the background; the static field already holds the value
                        // for this process.
                        sharedPref.edit().putString(PREFS_DEVICE_ID, sUuidString).apply();
                    }
                }
            }
        } else {
            if (sUuidString == null) {
                sUuidString = sUuid.toString();
                SIGNificantLog.d("DeviceUuidFactory, UUID already created therefore change UuidString to: " + sUuidString);
            } else {
                SIGNificantLog.d("DeviceUuidFactory, UUID and sUuidString are already created: " + sUuidString);
            }
        }

        if (sDeviceIdOnly == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sDeviceIdOnly == null) {
                    if (deviceIdOnly != null) {
                        sDeviceIdOnly = UUID.fromString(deviceIdOnly);
                        sDeviceIdOnlyString = sDeviceIdOnly.toString();
                        SIGNificantLog.d("DeviceUuidFactory: Using DeviceIdOnly from shared preferences: " + deviceIdOnly);
                    } else {
                        // The telephony device ID is used only when the resource flag enables it
                        // and the OS is below API 29; otherwise the device-only ID equals the
                        // device UUID. A null device ID gets a random UUID, which is then stored.
                        if (context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission) && android.os.Build.VERSION.SDK_INT < 29) {
                            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                            String tmDevice = tm.getDeviceId();
                            if (tmDevice == null) {
                                // @PermissionDeviceId Use random id for license.
                                sDeviceIdOnly = UUID.randomUUID();
                                SIGNificantLog.d("DeviceUuidFactory, a new random DeviceIdOnly was created: " + sDeviceIdOnly.toString());
                            } else {
                                try {
                                    // @PermissionDeviceId Use device id for license.
                                    sDeviceIdOnly = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8"));
                                    SIGNificantLog.d("DeviceUuidFactory, a new sDeviceIdOnly was created from TelephonyManager.getDeviceId(): " + sDeviceIdOnly.toString());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            SIGNificantLog.w("DeviceUuidFactory, READ_PHONE_STATE not allowed by SDK user => Android ID should be used instead of device ID: " + sUuid.toString());
                            SIGNificantLog.w("Android Version: " + android.os.Build.VERSION.SDK_INT);
                            // Reuses sUuid, which the block above has already set, so both
                            // identifiers hold the same value.
                            sDeviceIdOnly = sUuid;
                        }

                        sDeviceIdOnlyString = sDeviceIdOnly.toString();
                        sharedPref.edit().putString(PREFS_DEVICE_ID_ONLY, sDeviceIdOnlyString).apply();
                    }
                }
            }
        } else {
            if (sDeviceIdOnlyString == null) {
                sDeviceIdOnlyString = sDeviceIdOnly.toString();
                SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly already created therefore change sDeviceIdOnlyString to: " + sDeviceIdOnlyString);
            } else {
                SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly and sDeviceIdOnlyString are already created: " + sDeviceIdOnlyString);
            }
        }

        if (sUserMail == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sUserMail == null) {
                    if (context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)) {
                        final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
                        // Google accounts are preferred, and all accounts are searched only if
                        // there are none. The first name matching the e-mail pattern is kept, so a
                        // plain user name is skipped.
                        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

                        if (accounts.length <= 0) {
                            accounts = AccountManager.get(context).getAccounts();
                        }

                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                sUserMail = account.name; // email
                                break;
                            }
                        }
                    } else {
                        SIGNificantLog.w("DeviceUuidFactory, GET_ACCOUNTS not allowed by SDK user => Do not use E-Mail for licensing: " + sUuid.toString());
                    }

                    // An empty string marks the lookup as done with no match, so the null checks
                    // above skip it on later constructions.
                    if (sUserMail == null) {
                        sUserMail = "";
                    }
                }
            }
        }
    }

    /**
     * Returns the UUID of the current device, or `null` if it was not created yet.
     * @return `UUID`
     */
    public static UUID getDeviceUuid() {
        return sUuid;
    }

    /**
     * Returns the device UUID as string, followed by the custom license
     * information if present.
     * @return `String`
     */
    public static String getUserIdAsString() {
        // The custom information is read before any factory is built. Example: a stored custom
        // value "A1" gives the UUID string followed by "_A1"; with none, the plain UUID string is
        // returned.
        String customLicenseInformation = getCustomLicenseInfo(AppContext.mContext);
        if (sUuidString == null) {
            // Built only for its side effect of filling the static fields.
            new DeviceUuidFactory(AppContext.mContext);
        }
        return customLicenseInformation != null ? sUuidString + "_" + customLicenseInformation : sUuidString;
    }

    private static String getCustomLicenseInfo(Context context) {
        String result = null;
        // Returns null when the context is null, when the resource flag disables custom
        // information, or when nothing is stored.
        if (null != context && context.getResources().getBoolean(R.bool.pref_default_enable_custom_license_information)) {
            SharedPreferences sharedPref = context.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);
            result = sharedPref.getString(PREFS_CUSTOM_LICENSE_INFORMATION, null);
        }
        return result;
    }

    /**
     * Returns the platform id, the user mail if present, the device id and the
     * custom license information if present, separated by spaces.
     * @return `String`
     */
    public static String getEmailAndDeviceIdAsString(Context context)
    {
        // If either value is missing a factory is built, but only when the permissions handler
        // allows it.
        if (sUserMail == null || sDeviceIdOnlyString == null) {
            // Only create the factory if the permission handler allows it
            if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
                new DeviceUuidFactory(context);
            }

            // Keeps sUserMail non-null so the equals check below works even when no factory was
            // built.
            if (sUserMail == null) {
                sUserMail = "";
            }
        }

        // Fall back to the application context if none is given
        String customLicenseInformation = getCustomLicenseInfo(null == context ? AppContext.mContext : context);

        // Example: with mail "m" and custom value "C", the result is PLATFORM_ID, "m", the
        // device-only ID and "C" joined by single spaces. An empty mail drops both its part and
        // its space.
        return UpdateLicenseActiveStateConfiguration.PLATFORM_ID + " " + (!sUserMail.equals("") ? sUserMail + " " : "") + sDeviceIdOnlyString +
                (customLicenseInformation != null ? (" " + customLicenseInformation) : "");
    }

    /**
     * Returns the user mail of an account present on the device. Without a
     * matching account, this is an empty string (`""`).
     * @return E-Mail
     */
    public static String getUserEmail() {
        return sUserMail;
    }
}
