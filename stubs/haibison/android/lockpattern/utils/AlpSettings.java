/*
 * Stand-in for the lock-pattern library's settings (haibison.android.lockpattern, not served by any
 * registry): the saved pattern and the display options live in the app's default shared
 * preferences. Only the members the app calls.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class AlpSettings {

    private static final String KEY_AUTO_SAVE_PATTERN = "alp_auto_save_pattern";
    private static final String KEY_PATTERN = "alp_pattern";
    private static final String KEY_STEALTH_MODE = "alp_stealth_mode";

    public static class Security {

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        /** The saved pattern, null when none is saved. */
        public static char[] getPattern(Context context) {
            String pattern = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PATTERN, null);
            return pattern != null ? pattern.toCharArray() : null;
        }

        public static void setPattern(Context context, char[] pattern) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(KEY_PATTERN, pattern != null ? new String(pattern) : null).apply();
        }
    }

    public static class Display {

        public static void setStealthMode(Context context, boolean stealthMode) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).apply();
        }

        public static boolean isStealthMode(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_STEALTH_MODE, false);
        }
    }
}
