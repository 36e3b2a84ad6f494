package com.evberel.permissions;

/**
 * The state of a runtime permission as the app tracks it. The names are stored in the shared
 * preferences, so they must not change.
 */
public enum PermissionState {
    NOT_ASKED,
    GRANTED,
    /** Granted by the system, but the app still needs information it can only get with it. */
    GRANTED_BUT_REQUIRES_ADDITIONAL_INFO,
    /** Denied, but the system lets the app ask again. */
    DENIED_ONE_TIME,
    /** Denied for good: only the app settings can grant it now. */
    DENIED_ALWAYS
}
