package com.evberel.permissions;

import android.Manifest;

import java.util.Arrays;

/**
 * A runtime permission (or a group of permissions requested together) that the app uses, with
 * the texts and icon of the permissions dialog and its current state.
 */
public class UsedPermission {

    /** Permissions that the system can grant for one session only (Android 11 and later). */
    private static final String[] ONE_TIME_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    public final int mRequestCode;
    public final String[] mPermissionNames;
    public final boolean mIsRequired;
    public final int mPermissionIconResource;
    public final String mDialogTitle;
    public final String mDialogDetails;
    public PermissionState mState = PermissionState.NOT_ASKED;

    public UsedPermission(int requestCode, String permissionName, boolean isRequired, int permissionIconResource,
                          String dialogTitle, String dialogDetails) {
        this(requestCode, new String[] { permissionName }, isRequired, permissionIconResource, dialogTitle, dialogDetails);
    }

    public UsedPermission(int requestCode, String[] permissionNames, boolean isRequired, int permissionIconResource,
                          String dialogTitle, String dialogDetails) {
        mRequestCode = requestCode;
        mPermissionNames = permissionNames;
        mIsRequired = isRequired;
        mPermissionIconResource = permissionIconResource;
        mDialogTitle = dialogTitle;
        mDialogDetails = dialogDetails;
    }

    /**
     * The names joined by commas; also the key of the stored state.
     */
    public String getPermissionNames() {
        return String.join(",", mPermissionNames);
    }

    public boolean isOfType(String permissionName) {
        return Arrays.asList(mPermissionNames).contains(permissionName);
    }

    public boolean isOneTimePermission() {
        for (String permissionName : mPermissionNames) {
            if (Arrays.asList(ONE_TIME_PERMISSIONS).contains(permissionName))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "UsedPermission{" + getPermissionNames() + ", requestCode=" + mRequestCode + ", required=" + mIsRequired
                + ", state=" + mState + "}";
    }
}
