/*
 * Rewrites the stored server URL to the current default when it still holds one fixed legacy URL,
 * committing synchronously. A missing preference reads as the default and triggers no write.
 */
package com.evberel.helper;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evberel.signature_sdk.R;

class MigrationUtils {

    /**
     * Resets a URL to the current default server for former Sign043 users.
     */
    public static void migrateSign043NotAllowedAsDefaultServer() {
        Resources resources = AppContext.mResources;
        SharedPreferences sharedPreferences = AppContext.mPreferences;
        String prefKeyServerUrl = resources.getString(R.string.pref_key_server_url);
        String currentServerUrl = sharedPreferences.getString(prefKeyServerUrl, resources.getString(R.string.pref_default_server4_url));
        String defaultServerUrl = resources.getString(R.string.pref_default_server4_url);

        // only on Sign043
        if (defaultServerUrl != null && currentServerUrl !=null && !currentServerUrl.equals(defaultServerUrl) && currentServerUrl.equals("https://legacy-server.example")) {
            // Reached only when the stored URL equals the fixed legacy URL and differs from the
            // default; any other stored URL, including a custom one, stays as it is.
            SharedPreferences.Editor editor = AppContext.mPreferences.edit();
            editor.putString(resources.getString(R.string.pref_key_server_url), defaultServerUrl);
            editor.commit();
        }
    }

}
