/*
 * Keeps one shared list of the Android runtime permissions the app may ask for, checks that list
 * against the manifest, and runs the request and result flow for it. init() fills the list lazily
 * from resource flags, app type and API level, and throws when a flag is on but the manifest lacks
 * the permission. initPermissionStates() trims optional entries and derives each entry's state
 * from the live grant, from extra checks such as a usable account or all-files access, and from
 * states cached in shared preferences. The request methods start system requests and store pending
 * actions in temp fields. onRequestPermissionsResult() records each outcome, replays the pending
 * action and refreshes the open dialog.
 */
package com.evberel.permissions;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evberel.enums.AttachType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature_sdk.R;
import com.evberel.ui.AndroidExplorer;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.SOPDesktopActivity;
import com.evberel.ui.SOPeSAWActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.PermissionsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PermissionsHandler {
    /**
     * Prefix of the shared-preference keys that cache each entry's last result state. The rest of
     * the key is the entry's getPermissionNames() text, so changing either part makes states
     * stored earlier unreachable.
     */
    private static final String PREFERENCES_PERMISSION_PREFIX = "permission_";
    /**
     * Request code for a system request that carries several names. onRequestPermissionsResult()
     * treats this code as the bulk case and matches each returned name to its entry. Any other
     * code is used directly as an index into mUsedPermissions.
     */
    private static final int PERMISSIONS_REQUEST_ALL = 100;
    /**
     * Single instance, created on the first call to sharedInstance().
     */
    private static PermissionsHandler mPermissionsHandler;
    /**
     * Account types offered by the account chooser for GET_ACCOUNTS. The API 26+ check in
     * checkPermissionAdditionalInfoProvided() looks up accounts of the last entry only, so the
     * order of these types matters.
     */
    private static final String[] ALLOWABLE_ACCOUNT_TYPES = { "com.outlook.Z7.eas", "com.google.android.legacyimap", "com.google" };

    /**
     * Pending camera action: workstep id, document path, and either an attach type or a picture
     * annotation type. A camera request stores these when it is not granted at once. The camera
     * branch of onRequestPermissionsResult() replays the action and clears all four fields. The
     * request methods set at most one of the two type fields.
     */
    private String mTempId = null;
    private String mTempFilePath = null;
    private AttachType mTempAttachType = null;
    private PictureAnnotationType mTempPictureAnnotationType = null;
    /**
     * Pending document load for a storage request: the uri, whether it came from an intent, and
     * whether to show an error dialog. WorkstepDocumentHandler replays the load once storage is
     * granted with its extra info. The fields are cleared on denial or after a complete grant.
     */
    private Uri mTempUri;
    private boolean mTempFromIntent;
    private boolean mTempShowErrorDialoginCaseOfError;
    /**
     * Tells the result handler to start the QR scanner after a camera grant, or the file explorer
     * after a storage grant. Each flag is set only when the request that carried it was not
     * granted immediately.
     */
    private boolean mStartTokenScanner = false;
    private boolean mStartFileExplorer = false;
    /**
     * Copied from showPermissionDialogIfNeeded(). When it is false, initPermissionStates() removes
     * from mUsedPermissions every entry not marked required.
     */
    private boolean mShowOptionalPermissions = false;

    /**
     * Entries built by init(), in the order they were added. An empty list tells
     * showPermissionDialogIfNeeded() and areAllRequiredPermissionsGranted() to run init() again.
     */
    public ArrayList<UsedPermission> mUsedPermissions;
    /**
     * Every permission name in the manifest's requested list, appended by init() during its
     * cross-check.
     */
    public ArrayList<String> mAllPermissions;

    /**
     * Dialog handed out by getPermissionsDialog(). It is told to redraw through
     * onPermissionsUpdated() after onResume() and after every permission result.
     */
    private PermissionsDialog mPermissionsDialog;

    public boolean mProcessIntentAfterPermissionGranted;

    /**
     * Creates the instance on the first call without building the permission list. init() is
     * deferred to the first method that finds mUsedPermissions empty.
     */
    public static PermissionsHandler sharedInstance() {
        if (mPermissionsHandler == null) {
            mPermissionsHandler = new PermissionsHandler();
        }
        return mPermissionsHandler;
    }

    private PermissionsHandler () {
        mProcessIntentAfterPermissionGranted = false;
        mUsedPermissions = new ArrayList<>();
        mAllPermissions = new ArrayList<>();
    }

    /**
     * Builds mUsedPermissions from resource flags, app type and API level, then cross-checks the
     * flags against the manifest. Each added entry receives the next value of permissionCount as
     * its first constructor argument, starting at 0. For example, with READ_PHONE_STATE skipped
     * and GET_ACCOUNTS and storage enabled, those two entries get 0 and 1. When a group lookup
     * fails, the entry is still added, with icon 0.
     */
    private void init() {
        // Enrollment apps return before anything is added, which leaves the list empty.
        if (AppContext.isEnrollmentApp()) {
            SIGNificantLog.d(
                    "PermissionHandler init: Enrollment app does not have any dangerous permissions");
            return;
        }

        // The resource flags give the defaults. The app-type rules below can still clear or set
        // some of them, and each flag left true must be matched by the manifest further down.
        boolean canActivateGetAccountsPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_get_accounts_permission);
        boolean canActivateReadPhoneStatePermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_read_phone_state_permission);
        boolean canActivateWriteExternalStoragePermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission);
        // MANAGE_EXTERNAL_STORAGE applies only when both the device level and the app's target
        // level reach 30. Only then is the resource flag read.
        int manage_external_storage_permission_set_in_sdk_version = 30;
        boolean canActivateManageExternalStoragePermission = Build.VERSION.SDK_INT >= manage_external_storage_permission_set_in_sdk_version
                && AppContext.mContext.getApplicationInfo().targetSdkVersion >= manage_external_storage_permission_set_in_sdk_version
                && AppContext.mResources.getBoolean(R.bool.pref_default_activate_manage_external_storage_permission);

        boolean canActivateAccessFineLocationPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission);
        boolean canActivateAccessCoarseLocationPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission);
        boolean canActivateBluetoothAccessPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_bluetooth_connect_and_scan_permission);
        // Camera starts off and is switched on only by the app-type checks that follow.
        boolean canActivateCameraPermission = false;

        // SignOnPhone apps drop both storage flags, and their camera follows its own resource
        // flag.
        if (AppContext.isSignOnPhoneApp()) {
            SIGNificantLog.d("PermissionHandler init: SignOnPhone app does not need WRITE_EXTERNAL_STORAGE permissions");
            canActivateManageExternalStoragePermission = false;
            canActivateWriteExternalStoragePermission = false;
            canActivateCameraPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission);
        }

        // Client apps that show the QR scanner in the navigation drawer need the camera.
        if (AppContext.isClientApp() && AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner)) {
            canActivateCameraPermission = true;
        }

        // ESAW apps drop all-files access. They turn the camera on when the manifest declares it.
        if (AppContext.isESAWApp()) {
            canActivateManageExternalStoragePermission = false;

            if (isPermissionInManifest(Manifest.permission.CAMERA)) {
                canActivateCameraPermission = true;
            }
        }

        // Cached device ids. When either one exists, no READ_PHONE_STATE entry is added.
        String deviceId = AppContext.mPreferences.getString("device_id", null);
        String deviceIdOnly = AppContext.mPreferences.getString("device_id_only", null);
        PackageManager packageManager = AppContext.mContext.getPackageManager();
        PermissionInfo permissionInfo;
        PermissionGroupInfo permissionGroupInfo;
        // Running counter whose value is passed first to each new UsedPermission. Entries added
        // later get higher numbers.
        int permissionCount = 0;

        // READ_PHONE_STATE permission is needed, to evaluate a deviceId
        boolean hasSecureAndroidId = Build.VERSION.SDK_INT >= 29;
        // The entry is skipped from API 29 on, or when a device id is already stored. Skipping
        // leaves canActivateReadPhoneStatePermission true, so the manifest check below still
        // throws if the manifest lacks the permission.
        if (canActivateReadPhoneStatePermission && !hasSecureAndroidId && deviceId == null && deviceIdOnly == null) {
            SIGNificantLog.d("PermissionHandler init: Add READ_PHONE_STATE as required permission");

            try {
                permissionInfo = packageManager.getPermissionInfo(android.Manifest.permission.READ_PHONE_STATE, PackageManager.GET_META_DATA);
                // The group lookup only supplies the icon. Any failure leaves permissionGroupInfo
                // null, and the entry is then added with icon 0.
                permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'READ_PHONE_STATE' permission info", e);
            }

            // Logged as required and passed true in the third argument, where the optional entries
            // below pass false. An entry marked required survives the trimming in
            // initPermissionStates() and is checked by areAllRequiredPermissionsGranted().
            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            android.Manifest.permission.READ_PHONE_STATE,
                            true,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_details)
                    )
            );
        }

        // GET_ACCOUNTS permission is needed, to evaluate a deviceId
        if (canActivateGetAccountsPermission) {
            SIGNificantLog.d("PermissionHandler init: Add GET_ACCOUNTS as required permission");

            try {
                permissionInfo = packageManager.getPermissionInfo(android.Manifest.permission.GET_ACCOUNTS, PackageManager.GET_META_DATA);
                permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                // When the account permission's own group yields no icon, the CONTACTS group icon
                // is used from API 23 on.
                if ((permissionGroupInfo == null || permissionGroupInfo.icon == 0) && Build.VERSION.SDK_INT >= 23) {
                    permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.CONTACTS, PackageManager.GET_META_DATA);
                }
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'GET_ACCOUNTS' permission info", e);
            }

            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            android.Manifest.permission.GET_ACCOUNTS,
                            true,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_details)
                    )
            );
        }

        // WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE are requested together as one optional permission
        if (canActivateWriteExternalStoragePermission) {
            SIGNificantLog.d("PermissionHandler init: Add WRITE_EXTERNAL_STORAGE as optional permission");

            try {
                permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.STORAGE, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'STORAGE' permission group info", e);
            }

            // One entry carries both storage names. arePermissionsAlreadyGranted() needs every
            // name granted, so the pair counts as granted only when both are.
            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            false,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_write_external_storage_title),
                            AppContext.mResources.getString(R.string.esaw_dialog_permissions_write_external_storage_details)
                    )
            );
        }

        // ACCESS_FINE_LOCATION permission is needed, to use location features
        if (canActivateAccessFineLocationPermission && (!AppContext.isSignOnPhoneApp() || Build.VERSION.SDK_INT >= 29)) {
            // This branch runs when the fine flag is on, unless this is a SignOnPhone app below
            // API 29. If it does not run, the else branch tries coarse location, so at most one
            // location entry exists.
            SIGNificantLog.d("PermissionHandler init: Add ACCESS_FINE_LOCATION as optional permission");

            try {
                permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.LOCATION, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
            }

            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            false,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_details)
                    )
            );
        }
        // ACCESS_COARSE_LOCATION permission is needed, to use coarse location features
        else if (canActivateAccessCoarseLocationPermission) {
            SIGNificantLog.d("PermissionHandler init: Add ACCESS_COARSE_LOCATION as optional permission");

            try {
                permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.LOCATION, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
            }

            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            false,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_details)
                    )
            );
        }

        // BLUETOOTH_SCAN permission is needed, to scan for new bluetooth devices
        if (Build.VERSION.SDK_INT >= 31 && canActivateBluetoothAccessPermission) {
            SIGNificantLog.d("PermissionHandler init: Add BLUETOOTH_SCAN as optional permission");

            try {
                permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.NEARBY_DEVICES, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'SENSORS' permission group info", e);
            }

            // Added only from API 31 on. Connect and scan are held by one entry and requested
            // together.
            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            new String[] {
                                    android.Manifest.permission.BLUETOOTH_CONNECT,
                                    android.Manifest.permission.BLUETOOTH_SCAN
                            },
                            false,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_details)
                    )
            );
        }

        // CAMERA is needed, to scan QR codes and take pictures
        if (canActivateCameraPermission && (AppContext.isSignOnPhoneApp() || AppContext.isClientApp() || AppContext.isESAWApp())) {
            SIGNificantLog.d("PermissionHandler init: Add CAMERA as optional permission");

            try {
                permissionInfo = packageManager.getPermissionInfo(android.Manifest.permission.CAMERA, PackageManager.GET_META_DATA);
                permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                // If the permission's own group has no icon, the CAMERA group icon is used
                // instead.
                if (permissionGroupInfo == null || permissionGroupInfo.icon == 0) {
                    permissionGroupInfo = packageManager.getPermissionGroupInfo(android.Manifest.permission_group.CAMERA, PackageManager.GET_META_DATA);
                }
            } catch (Exception e) {
                permissionGroupInfo = null;
                SIGNificantLog.w("Failed to retrieve 'CAMERA' permission info", e);
            }

            mUsedPermissions.add(
                    new UsedPermission(
                            permissionCount++,
                            android.Manifest.permission.CAMERA,
                            false,
                            permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
                            AppContext.mResources.getString(R.string.dialog_permissions_camera_title),
                            AppContext.mResources.getString(R.string.dialog_permissions_camera_details)
                    )
            );
        }

        // Manifest cross-check. Any flag still true after the loop names a permission the code
        // wants but the manifest does not request, and that flag throws below.
        try {
            // All-files access is only expected in the manifest when storage is also enabled.
            canActivateManageExternalStoragePermission = canActivateWriteExternalStoragePermission && canActivateManageExternalStoragePermission;
            // Scan and connect share one resource flag but are tracked separately, so a manifest
            // missing either name throws.
            boolean canActivateBluetoothScanPermission = canActivateBluetoothAccessPermission;

            PackageInfo packageInfo = AppContext.mContext.getPackageManager().getPackageInfo(AppContext.mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            String permissions[] = packageInfo.requestedPermissions;

            if (permissions != null) {
                for (String permission : permissions) {
                    // Each declared permission clears its matching flag. Names without a case are
                    // just collected.
                    switch (permission) {
                        case android.Manifest.permission.READ_PHONE_STATE:
                            SIGNificantLog.d("PermissionHandler init: READ_PHONE_STATE permission set in AndroidManifest");
                            canActivateReadPhoneStatePermission = false;
                            break;

                        case Manifest.permission.GET_ACCOUNTS:
                            SIGNificantLog.d("PermissionHandler init: GET_ACCOUNTS permission set in AndroidManifest");
                            canActivateGetAccountsPermission = false;
                            break;

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            SIGNificantLog.d("PermissionHandler init: WRITE_EXTERNAL_STORAGE permission set in AndroidManifest");
                            canActivateWriteExternalStoragePermission = false;
                            break;

                        case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                            SIGNificantLog.d("PermissionHandler init: MANAGE_EXTERNAL_STORAGE permission set in AndroidManifest");
                            canActivateManageExternalStoragePermission = false;
                            break;

                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
                            canActivateAccessFineLocationPermission = false;
                            break;

                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
                            canActivateAccessCoarseLocationPermission = false;
                            break;

                        case Manifest.permission.CAMERA:
                            SIGNificantLog.d("PermissionHandler init: CAMERA permission set in AndroidManifest");
                            canActivateCameraPermission = false;
                            break;

                        case android.Manifest.permission.BLUETOOTH_CONNECT:
                            SIGNificantLog.d("PermissionHandler init: Bluetooth connect permission set in AndroidManifest");
                            canActivateBluetoothAccessPermission = false;
                            break;
                        case android.Manifest.permission.BLUETOOTH_SCAN:
                            SIGNificantLog.d("PermissionHandler init: Bluetooth scan permission set in AndroidManifest");
                            canActivateBluetoothScanPermission = false;
                            break;
                    }

                    // Every requested name is appended, whether or not it had a case above.
                    mAllPermissions.add(permission);
                }
            }

            // These RuntimeExceptions are not caught here, since only NameNotFoundException is
            // caught below. A misconfigured app therefore fails on the first call that runs
            // init().
            if (canActivateReadPhoneStatePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_read_phone_state_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.READ_PHONE_STATE. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            if (canActivateGetAccountsPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_get_accounts_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.GET_ACCOUNTS. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            if (canActivateWriteExternalStoragePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_write_external_storage_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.WRITE_EXTERNAL_STORAGE. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            if (canActivateManageExternalStoragePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_manage_external_storage_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.MANAGE_EXTERNAL_STORAGE. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            if (canActivateAccessFineLocationPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_access_fine_location_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_FINE_LOCATION. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            if (canActivateAccessCoarseLocationPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_access_coarse_location_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_COARSE_LOCATION. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            // The message names the flag that turns the camera on for this app type: the camera
            // flag for SignOnPhone apps, and the QR scanner flag otherwise.
            if (canActivateCameraPermission) {
                if (AppContext.isSignOnPhoneApp()) {
                    throw new RuntimeException("The flag \"pref_default_activate_camera_permission\" in defaults.xml " +
                            "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. " +
                            "Check the defaults.xml or the SDK's integration guide in the partner web.");
                } else {
                    throw new RuntimeException("The flag \"pref_default_show_nav_drawer_qrcode_scanner\" in defaults.xml " +
                            "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. " +
                            "Check the defaults.xml or the SDK's integration guide in the partner web.");
                }
            }

            if (canActivateBluetoothAccessPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_CONNECT. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (canActivateBluetoothScanPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml " +
                        "is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_SCAN. " +
                        "Check the defaults.xml or the SDK's integration guide in the partner web.");
            }

            SIGNificantLog.d("PermissionHandler init: Permissions are correctly set in defaults.xml and AndroidManifest");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info is not found, the cross-check is skipped and the entries already
            // added stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Builds the list on first use, then refreshes every entry's state. It shows the dialog with
     * id 116 when some required entry lacks its grant or its extra info. Entries removed while
     * showOptionalPermissions is false stay removed on later calls, because init() only runs again
     * when the list is empty.
     */
    public void showPermissionDialogIfNeeded(Context context, boolean showOptionalPermissions) {
        if (mUsedPermissions == null || mUsedPermissions.size() == 0) {
            init();
        }

        mShowOptionalPermissions = showOptionalPermissions;
        initPermissionStates(context);

        if (!areAllRequiredPermissionsGranted(context)) {
            AppContext.mCurrentActivity.showDialog(116);
        }
    }

    /**
     * Optional entries are dropped when they are not to be shown, and then each remaining entry
     * gets a state. A granted entry becomes GRANTED or GRANTED_BUT_REQUIRES_ADDITIONAL_INFO,
     * depending on the extra check run without opening settings. A non-granted entry with no
     * cached preference keeps its current state.
     */
    private void initPermissionStates(Context context) {
        for (Iterator<UsedPermission> iterator = mUsedPermissions.iterator(); iterator.hasNext(); ) {
            UsedPermission usedPermission = iterator.next();

            if (!(mShowOptionalPermissions || usedPermission.mIsRequired)) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }

        SharedPreferences preferences = AppContext.mContext.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);

        for (UsedPermission usedPermission : mUsedPermissions) {
            if (arePermissionsAlreadyGranted(context, usedPermission.mPermissionNames)) {
                usedPermission.mState = checkPermissionsAdditionalInfoProvided(context, usedPermission.mPermissionNames, false) ? PermissionState.GRANTED : PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
                SIGNificantLog.i("Significant", usedPermission.toString());
            } else {
                // A cached key means an earlier result was recorded by setPermissionState().
                if (preferences != null && preferences.contains(PREFERENCES_PERMISSION_PREFIX + usedPermission.getPermissionNames())) {
                    // For a one-time permission, a cached grant is turned back into NOT_ASKED,
                    // because the live check above found it not granted. Example: cached GRANTED,
                    // now not granted, gives NOT_ASKED. A cached denial is kept as it is.
                    if (usedPermission.isOneTimePermission()) {
                        PermissionState state = PermissionState.valueOf(preferences.getString(PREFERENCES_PERMISSION_PREFIX + usedPermission.getPermissionNames(), PermissionState.NOT_ASKED.toString()));
                        if (state == PermissionState.GRANTED || state == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO) {
                            state = PermissionState.NOT_ASKED;
                        }
                        usedPermission.mState = state;
                    } else {
                        // The entry was asked before. If no rationale is due for some name, the
                        // system will not prompt again, so the state is DENIED_ALWAYS. If a
                        // rationale is due for every name, NOT_ASKED lets it be asked again.
                        usedPermission.mState = !shouldShowRequestPermissionRationale(usedPermission.mPermissionNames) ? PermissionState.DENIED_ALWAYS : PermissionState.NOT_ASKED;
                    }
                }
            }
        }
    }

    public void onResume(Context context) {
        // Re-reading the states picks up grants or denials changed in system settings while the
        // app was away.
        initPermissionStates(context);

        SIGNificantLog.d("onResume: mPermissionsDialog = " + mPermissionsDialog);
        if (mPermissionsDialog != null) {
            mPermissionsDialog.onPermissionsUpdated();
        }
    }

    /**
     * Checks against the application context, so it works without a current activity.
     */
    public boolean isAnyLocationPermissionAlreadyGranted() {
        return isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean isPermissionAlreadyGranted(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only when the array is non-null and every name in it is granted. A null array
     * gives false; an empty array gives true.
     */
    private boolean arePermissionsAlreadyGranted (Context context, String[] permissions) {
        boolean permissionsStateOk = false;

        if (permissions != null) {
            permissionsStateOk = true;
            for (String permission : permissions) {
                if(!isPermissionAlreadyGranted(context, permission)) {
                    permissionsStateOk = false;
                    break;
                }
            }
        }

        return permissionsStateOk;
    }

    /**
     * Checks conditions beyond the runtime grant. From API 26, GET_ACCOUNTS needs an account of
     * the last allowed type whose name matches an email pattern. Storage names need all-files
     * access when MANAGE_EXTERNAL_STORAGE is active. Every other name passes. With
     * showSettingsDialog set, the account chooser or the settings screen is opened for whatever is
     * missing. Any exception gives false.
     */
    @SuppressLint("NewApi")
    private boolean checkPermissionAdditionalInfoProvided(Context context, String permission, boolean showSettingsDialog) {
        try {
            switch (permission) {
                case Manifest.permission.GET_ACCOUNTS:
                    // Api 26+ needs at least one account with Google
                    if (Build.VERSION.SDK_INT >= 26) {
                        boolean accountOfTypeFound = false;
                        AccountManager accountManager = AccountManager.get(context);
                        // Only the last allowed type is searched, and the first account whose name
                        // looks like an email address is enough.
                        Account[] accounts = accountManager.getAccountsByType(ALLOWABLE_ACCOUNT_TYPES[2]);
                        for (Account account : accounts) {
                            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                                accountOfTypeFound = true;
                                break;
                            }
                        }

                        if (showSettingsDialog && !accountOfTypeFound) {
                            // The chooser offers all three allowed types, although the check above
                            // accepts only the last one. A null intent simply opens nothing.
                            Intent intent = AccountManager.newChooseAccountIntent(null, null, ALLOWABLE_ACCOUNT_TYPES, AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_details), null, null, null);
                            if (intent != null) {
                                AppContext.mCurrentActivity.startActivityForResult(intent, 14);
                            }

                            // Intent to set account will be performed asynchronously, therefore return false
                            return false;
                        }
                        return accountOfTypeFound;
                    }

                    // Below API 26, the runtime grant alone is enough for accounts.
                    return true;

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // If the app targets Api 30+ and the AndroidManifest uses MANAGE_EXTERNAL_STORAGE,
                    // the all files access must additionally be granted in the system settings.
                    boolean manageExternalStorageActive = Build.VERSION.SDK_INT >= 30
                            && AppContext.mContext.getApplicationInfo().targetSdkVersion >= 30
                            && isPermissionInManifest(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                    if (manageExternalStorageActive) {
                        // isExternalStorageManager() reads the all-files switch. The settings
                        // screen opened below answers the activity later with request code 17, and
                        // this call still returns the value read before it was opened.
                        boolean allowAllFileAccess = Environment.isExternalStorageManager();

                        if (showSettingsDialog && !allowAllFileAccess) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            AppContext.mCurrentActivity.startActivityForResult(intent, 17);
                        }

                        return allowAllFileAccess;
                    }
                    // Storage without the manage permission in use falls through to true.
                    break;
            }

            return true;
        } catch (Exception e) {
            SIGNificantLog.w("checkPermissionAdditionalInfoProvided() for permission '" + permission + "' failed with exception: ", e);
        }

        return false;
    }

    /**
     * A null array gives false and an empty array gives true. Because the loop stops early, later
     * names are not checked once one fails.
     */
    private boolean checkPermissionsAdditionalInfoProvided(Context context, String[] permissions, boolean showSettingsDialog) {
        boolean permissionsAdditionalInfoAvailableOk = false;

        if (permissions != null) {
            permissionsAdditionalInfoAvailableOk = true;
            for (String permission : permissions) {

                // Stop at the first permission without additional info, so that at most one
                // settings dialog is shown for a permissions entry.
                if(!checkPermissionAdditionalInfoProvided(context, permission, showSettingsDialog)) {
                    permissionsAdditionalInfoAvailableOk = false;
                    break;
                }
            }
        }

        return permissionsAdditionalInfoAvailableOk;
    }

    private boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permission);
    }

    /**
     * Returns true only when a rationale is due for every name; null gives false. The callers use
     * it to tell a permanent denial apart from one that may be asked again.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        boolean rationaleForAllPermissions = false;

        if (permissions != null) {
            rationaleForAllPermissions = true;
            for (String permission : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permission)) {
                    rationaleForAllPermissions = false;
                    break;
                }
            }
        }

        return rationaleForAllPermissions;
    }

    /**
     * Sends one system request with every name of every remaining entry, whether granted or not,
     * under PERMISSIONS_REQUEST_ALL. The answer therefore goes to the bulk branch of
     * onRequestPermissionsResult(). Entries already removed by initPermissionStates() are not
     * included.
     */
    public void requestAllPermissions () {
        ArrayList<String> allPermissions = new ArrayList<>();

        if (mUsedPermissions != null) {
            for (UsedPermission usedPermission : mUsedPermissions) {
                if (usedPermission.mPermissionNames != null) {
                    Collections.addAll(allPermissions, usedPermission.mPermissionNames);
                }
            }
        }

        String[] array = allPermissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(AppContext.mCurrentActivity, array, PERMISSIONS_REQUEST_ALL);
    }

    /**
     * Runs init() when the list is empty, then returns false at the first required entry that
     * lacks its grant or its extra info. Optional entries are ignored. Unlike
     * initPermissionStates(), it does not change any state and never opens settings.
     */
    public boolean areAllRequiredPermissionsGranted (Context context) {
        if (mUsedPermissions == null || mUsedPermissions.size() == 0) {
            init();
        }

        for (UsedPermission usedPermission : mUsedPermissions) {
            if (usedPermission.mIsRequired) {
                if (!arePermissionsAlreadyGranted(context, usedPermission.mPermissionNames)) {
                    SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission " + usedPermission.getPermissionNames() + " is not accepted!");
                    return false;
                }

                if (!checkPermissionsAdditionalInfoProvided(context, usedPermission.mPermissionNames, false)) {
                    SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission " + usedPermission.getPermissionNames() + " requires additional bits of information!");
                    return false;
                }
            }
        }

        return true;
    }

    public PermissionsDialog getPermissionsDialog () {
        // Force the permissions dialog to get always created
        AppContext.mCurrentActivity.removeDialog(116);

        // An open dialog is kept so that updates reach the instance the user sees. A closed or
        // missing one is replaced by a new dialog bound to the current activity.
        if (mPermissionsDialog == null || !mPermissionsDialog.isShowing()) {
            mPermissionsDialog = new PermissionsDialog(AppContext.mCurrentActivity);
        }

        SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + mPermissionsDialog);

        return mPermissionsDialog;
    }

    /**
     * Returns true when every device-id source turned on by its resource flag is usable:
     * READ_PHONE_STATE granted, and GET_ACCOUNTS granted with a matching account. With both flags
     * off, it returns true. A null context gives false.
     */
    public boolean isDeviceUuidFactorAlreadyCreatable (Context context) {
        if (context == null) {
            SIGNificantLog.w("isDeviceUuidFactorAlreadyCreatable - context is null ");
            return false;
        }

        boolean isAccountCreatable = true, isPhoneStateCreatable = true;
        if (context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission)) {
            isPhoneStateCreatable = isPermissionAlreadyGranted(context, Manifest.permission.READ_PHONE_STATE);
        }
        if (context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)) {
            isAccountCreatable = isPermissionAlreadyGranted(context, Manifest.permission.GET_ACCOUNTS)
                    && checkPermissionAdditionalInfoProvided(context, Manifest.permission.GET_ACCOUNTS, false);
        }
        return isPhoneStateCreatable && isAccountCreatable;
    }

    /**
     * Searches the manifest's requested names for an exact match. Null or empty input, a null
     * package manager, or any lookup exception gives false.
     */
    public boolean isPermissionInManifest(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            try {
                PackageManager packageManager = AppContext.mContext.getPackageManager();

                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String permissions[] = packageInfo.requestedPermissions;

                    if (permissions != null) {
                        for (String perm : permissions) {
                            if (permission.equals(perm)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SIGNificantLog.w("Significant", "Failed to check availability of '" + permission + "' permission in AndroidManifest.xml:", e);
            }
        }
        return false;
    }

    /**
     * If no camera entry exists, it returns true so the caller goes ahead. Otherwise it asks and,
     * when the camera is not yet granted, remembers whether the token scanner should start once
     * the result arrives.
     */
    public boolean requestCameraPermission(Context context, boolean startTokenScanner) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.CAMERA);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mStartTokenScanner = startTokenScanner;
            }

            return granted;
        } else {
            return true;
        }
    }

    /**
     * Stores the attach request and clears the annotation type, so the camera result replays an
     * attach and not an annotation.
     */
    public boolean requestCameraPermission(Context context, String workstepId, String documentPath, AttachType attachType) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.CAMERA);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mTempPictureAnnotationType = null;
                mTempId = workstepId;
                mTempFilePath = documentPath;
                mTempAttachType = attachType;
            }

            return granted;
        } else {
            return true;
        }
    }

    /**
     * Mirrors the attach overload: it clears the attach type so the camera result replays the
     * picture annotation.
     */
    public boolean requestCameraPermission(Context context, String workstepId, String documentPath, PictureAnnotationType pictureAnnotationType) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.CAMERA);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mTempAttachType = null;
                mTempId = workstepId;
                mTempFilePath = documentPath;
                mTempPictureAnnotationType = pictureAnnotationType;
            }

            return granted;
        } else {
            return true;
        }
    }

    /**
     * Does nothing below API 31. A manifest missing either Bluetooth name is logged and stops the
     * call. Entries still NOT_ASKED are requested together, with fine location only when
     * withFineLocation is set. The states checked afterwards only feed log lines.
     */
    public void requestBluetoothPermissions(boolean withFineLocation) {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }

        if (!isPermissionInManifest(Manifest.permission.BLUETOOTH_CONNECT)) {
            SIGNificantLog.e("Permission bluetooth connect is missing. Therefore no connected bluetooth devices can be found.", null);
            return;
        }

        if (!isPermissionInManifest(Manifest.permission.BLUETOOTH_SCAN)) {
            SIGNificantLog.e("Permission bluetooth scan is missing. Therefore no bluetooth devices can be found.", null);
            return;
        }

        List<UsedPermission> usedPermissions = new ArrayList<>();

        if (getPermissionState(Manifest.permission.BLUETOOTH_SCAN) == PermissionState.NOT_ASKED) {
            // When no Bluetooth entry exists, getPermissionState() reports NOT_ASKED, so a null is
            // added here.
            usedPermissions.add(getPermissionForName(Manifest.permission.BLUETOOTH_SCAN));
        }

        if (getPermissionState(Manifest.permission.BLUETOOTH_CONNECT) == PermissionState.NOT_ASKED) {
            usedPermissions.add(getPermissionForName(Manifest.permission.BLUETOOTH_CONNECT));
        }

        if (withFineLocation && getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.NOT_ASKED) {
            usedPermissions.add(getPermissionForName(Manifest.permission.ACCESS_FINE_LOCATION));
        }

        if (usedPermissions.size() > 0) {
            try {
                requestPermissions(AppContext.mContext, usedPermissions);
            } catch (Exception e) {
                // A null entry added above makes requestPermissions() throw when it reads the
                // names. That exception lands here and is logged as the flag being off.
                SIGNificantLog.e("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml must be true, to ask for the permission.", null);
                return;
            }
        }

        // DENIED_ALWAYS comes from setPermissionState() after an earlier result. The request sent
        // above has not been answered yet.
        if (getPermissionState(Manifest.permission.BLUETOOTH_SCAN) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't find new bluetooth devices.");
        } else if (getPermissionState(Manifest.permission.BLUETOOTH_CONNECT) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't communicate with already-paired bluetooth devices.");
        } else if (withFineLocation && getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission access fine location is denied by the user.");
        }
    }

    public boolean requestFineLocationPermission(Context context) {
        return requestFineLocationPermission(context, false);
    }

    /**
     * If no fine location entry exists, it asks for storage alone when requestStorage is set, and
     * returns true. Otherwise it asks for location, together with storage when that is requested
     * and present. It returns true only if the location state is already GRANTED, which the
     * request methods set only for an entry that was granted before the call and passed its extra
     * check.
     */
    public boolean requestFineLocationPermission(Context context, boolean requestStorage) {
        UsedPermission locationPermission = getPermissionForName(Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermission == null) {
            if (requestStorage) {
                requestWriteExternalStoragePermission(context);
            }
            return true;
        }

        UsedPermission writeExternalStoragePermission = requestStorage ? getPermissionForName(Manifest.permission.WRITE_EXTERNAL_STORAGE) : null;
        if (writeExternalStoragePermission != null) {
            requestPermissions(context, locationPermission, writeExternalStoragePermission);
        } else {
            requestPermission(context, locationPermission);
        }

        if (locationPermission != null && locationPermission.mState == PermissionState.GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean requestCoarseLocationPermission(Context context) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (usedPermission != null) {
            return requestPermission(context, usedPermission);
        } else {
            return true;
        }
    }

    /**
     * Without a storage entry, for example after init() left it out, it returns true.
     */
    public boolean requestWriteExternalStoragePermission(Context context) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (usedPermission != null) {
            return requestPermission(context, usedPermission);
        } else {
            return true;
        }
    }

    /**
     * Works like the one-argument form, and also stores the uri load so the storage result can
     * replay it.
     */
    public boolean requestWriteExternalStoragePermission(Context context, Uri uri, boolean fromIntent, boolean showErrorDialoginCaseOfError) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mTempUri = uri;
                mTempFromIntent = fromIntent;
                mTempShowErrorDialoginCaseOfError = showErrorDialoginCaseOfError;
            }

            return granted;
        } else {
            return true;
        }
    }

    public boolean requestReadExternalStoragePermission(Context context) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (usedPermission != null) {
            return requestPermission(context, usedPermission);
        } else {
            return true;
        }
    }

    /**
     * Stores whether the file explorer should start after a storage grant that was not immediate.
     */
    public boolean requestReadExternalStoragePermission(Context context, boolean startFileExplorer) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mStartFileExplorer = startFileExplorer;
            }

            return granted;
        } else {
            return true;
        }
    }

    /**
     * Stores the uri load for replay, the same way the write overload does.
     */
    public boolean requestReadExternalStoragePermission(Context context, Uri uri, boolean fromIntent, boolean showErrorDialoginCaseOfError) {
        UsedPermission usedPermission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (usedPermission != null) {
            boolean granted = requestPermission(context, usedPermission);

            if (!granted) {
                mTempUri = uri;
                mTempFromIntent = fromIntent;
                mTempShowErrorDialoginCaseOfError = showErrorDialoginCaseOfError;
            }

            return granted;
        } else {
            return true;
        }
    }

    /**
     * If not every name is granted, it starts the system request with the entry's request code and
     * returns the grant state as of that moment. The answer arrives later in
     * onRequestPermissionsResult(). If every name is granted, it runs the extra check with
     * settings allowed and stores GRANTED or GRANTED_BUT_REQUIRES_ADDITIONAL_INFO.
     */
    public boolean requestPermission (Context context, UsedPermission usedPermission) {
        if (!arePermissionsAlreadyGranted(context, usedPermission.mPermissionNames)) {
            ActivityCompat.requestPermissions(AppContext.mCurrentActivity, usedPermission.mPermissionNames, usedPermission.mRequestCode);
            return arePermissionsAlreadyGranted(context, usedPermission.mPermissionNames);
        } else {
            if (!checkPermissionsAdditionalInfoProvided(context, usedPermission.mPermissionNames, true)) {
                usedPermission.mState = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
                return false;
            } else {
                usedPermission.mState = PermissionState.GRANTED;
                return true;
            }
        }
    }

    public boolean requestPermissions(Context context, UsedPermission ... usedPermissions) {
        List<UsedPermission> list = Arrays.asList(usedPermissions);
        return requestPermissions(context, list);
    }

    /**
     * Collects into one request the names of entries not yet granted, plus granted entries still
     * missing extra info. Entries that are complete are marked GRANTED without being requested.
     * Returns true when nothing needed asking, and otherwise the grant state of the collected
     * names when the call returns.
     */
    public boolean requestPermissions(Context context, List<UsedPermission> usedPermissions) {
        ArrayList<String> allPermissions = new ArrayList<>();
        // This start value is only kept when no name is collected, in which case no request is
        // sent.
        int requestCode = Integer.MAX_VALUE;

        for (UsedPermission usedPermission : usedPermissions) {
            if (!arePermissionsAlreadyGranted(context, usedPermission.mPermissionNames)) {
                if (usedPermission.mPermissionNames != null) {
                    Collections.addAll(allPermissions, usedPermission.mPermissionNames);
                }

                // The code is recomputed each time names are added. Example: location alone gives
                // one name and that entry's own code. Location plus the two storage names gives
                // three names and PERMISSIONS_REQUEST_ALL, which the result handler processes name
                // by name.
                requestCode = (allPermissions.size() >= 2) ? PERMISSIONS_REQUEST_ALL : usedPermission.mRequestCode;
            } else {
                // A granted entry missing extra info may open its settings screen here. It is also
                // put into the request again so the result handler runs for it.
                if (!checkPermissionsAdditionalInfoProvided(context, usedPermission.mPermissionNames, true)) {
                    if (usedPermission.mPermissionNames != null) {
                        Collections.addAll(allPermissions, usedPermission.mPermissionNames);
                    }

                    requestCode = (allPermissions.size() >= 2) ? PERMISSIONS_REQUEST_ALL : usedPermission.mRequestCode;
                    usedPermission.mState = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
                } else {
                    usedPermission.mState = PermissionState.GRANTED;
                }
            }
        }

        if (allPermissions.size() >= 1) {
            String[] array = allPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(AppContext.mCurrentActivity, array, requestCode);
            return arePermissionsAlreadyGranted(context, array);
        } else {
            return true;
        }
    }

    /**
     * Returns the first entry whose isOfType() accepts the name, or null when no entry does, for
     * example after initPermissionStates() removed optional entries.
     */
    private UsedPermission getPermissionForName(String permission) {
        for (UsedPermission usedPermission : mUsedPermissions) {
            if (usedPermission.isOfType(permission)) {
                return usedPermission;
            }
        }

        return null;
    }

    /**
     * A name with no entry reports NOT_ASKED, the same state as an entry that was never asked.
     */
    public PermissionState getPermissionState (String permission) {
        UsedPermission usedPermission = getPermissionForName(permission);

        if (usedPermission != null) {
            return usedPermission.mState;
        } else {
            return PermissionState.NOT_ASKED;
        }
    }

    /**
     * The DeviceUuidFactory is built only for its effect; the object is not kept.
     */
    private void initDeviceUuidFactoryIfPossible (Context context) {
        if (sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
            new DeviceUuidFactory(context);
        }
    }

    /**
     * Maps a result to a state and caches it. A denial where some name needs no rationale becomes
     * DENIED_ALWAYS; otherwise it becomes DENIED_ONE_TIME. commit() writes synchronously, so the
     * value is stored before initPermissionStates() next reads it.
     */
    @SuppressLint("ApplySharedPref")
    private void setPermissionState(UsedPermission permission, boolean isGranted, boolean additionalInfoProvided) {
        if (isGranted) {
            permission.mState = additionalInfoProvided ? PermissionState.GRANTED : PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
        } else {
            permission.mState = !shouldShowRequestPermissionRationale(permission.mPermissionNames) ? PermissionState.DENIED_ALWAYS : PermissionState.DENIED_ONE_TIME;
        }

        SharedPreferences preferences = AppContext.mContext.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putString(PREFERENCES_PERMISSION_PREFIX + permission.getPermissionNames(), permission.mState.toString()).commit();
        }

        SIGNificantLog.i("Significant", "setPermissionState: " + permission.toString());
    }

    /**
     * First delivery of a result. alreadyRetried false allows one follow-up settings prompt for
     * missing extra info.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, false);
    }

    /**
     * Records a system result and runs the follow-up action. Under PERMISSIONS_REQUEST_ALL every
     * returned name is handled. Any other code selects an entry by list index, and only the first
     * grant result is read. Both branches end by telling the open dialog to refresh.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean alreadyRetried) {
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
            SIGNificantLog.i("Significant", "onRequestPermissionsResult: PERMISSIONS_REQUEST_ALL");
            for (int i = 0; i < permissions.length; ++i) {
                // An empty grantResults array, which Android may deliver when the request is
                // interrupted, counts as not granted.
                boolean isGranted = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                UsedPermission usedPermission = getPermissionForName(permissions[i]);

                if (usedPermission == null) {
                    // Names with no entry in the list are skipped.
                    continue;
                }

                boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(AppContext.mContext, usedPermission.mPermissionNames, false);
                setPermissionState(usedPermission, isGranted, additionalInfoProvided);

                if (usedPermission.isOfType(Manifest.permission.READ_PHONE_STATE)
                        || usedPermission.isOfType(Manifest.permission.GET_ACCOUNTS)) {
                    // Either device-id permission may complete what DeviceUuidFactory needs, so a
                    // creation attempt follows each of them.
                    initDeviceUuidFactoryIfPossible(AppContext.mContext);
                } else if (usedPermission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || usedPermission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (isGranted && additionalInfoProvided) {
                        // Once storage is fully usable, the public data path is set under external
                        // storage. The workstep counter is then loaded, and sample documents are
                        // copied for client and standalone apps.
                        FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
                        WorkstepCounter.loadWorkstepCounterFromFile();
                        if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                            FileHandler.copyAllSampleDocsFromRawToDisk();
                        }
                    }
                }
            }

            // Bluetooth permissions are granted, so the bluetooth devices can be loaded now.
            Activity activity = AppContext.mCurrentActivity;
            // After a bulk result on the desktop activity from API 31 on, devices are loaded once
            // both Bluetooth names are granted.
            if (activity instanceof SOPDesktopActivity
                    && Build.VERSION.SDK_INT >= 31 && sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, android.Manifest.permission.BLUETOOTH_SCAN)
                    && sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                ((SOPDesktopActivity) activity).loadBluetoothDevices();
            }
        } else {
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The request code serves directly as the list index here, so it has to match the
            // entry's position in mUsedPermissions.
            UsedPermission usedPermission = mUsedPermissions.get(requestCode);
            boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(AppContext.mContext, usedPermission.mPermissionNames, false);
            setPermissionState(usedPermission, isGranted, additionalInfoProvided);

            // Single-request results for device-id permissions also retry DeviceUuidFactory
            // creation.
            if (usedPermission.isOfType(Manifest.permission.READ_PHONE_STATE)) {
                initDeviceUuidFactoryIfPossible(AppContext.mContext);
            } else if (usedPermission.isOfType(Manifest.permission.GET_ACCOUNTS)) {
                initDeviceUuidFactoryIfPossible(AppContext.mContext);
            } else if (usedPermission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || usedPermission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (isGranted && additionalInfoProvided) {
                    FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
                    WorkstepCounter.loadWorkstepCounterFromFile();
                    if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                        FileHandler.copyAllSampleDocsFromRawToDisk();

                        // The pending file explorer start is honoured only for client and
                        // standalone apps.
                        if (mStartFileExplorer) {
                            FileExplorerHelper.getInstance().executeFileExplorer();
                        }
                    }
                    // The pending uri load runs once the storage grant and its extra info are both
                    // present.
                    if (mTempUri != null) {
                        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(null, mTempUri, mTempFromIntent, mTempShowErrorDialoginCaseOfError);
                    }
                } else if (isGranted && !alreadyRetried && ((AppContext.isClientApp() || AppContext.isStandaloneApp()) && mStartFileExplorer || mTempUri != null)) {
                    // Permission was granted, but the additional info (e.g. all files access) is still missing.
                    // Ask for it once.
                    checkPermissionsAdditionalInfoProvided(AppContext.mContext, usedPermission.mPermissionNames, true);
                }

                // Inform the current activity about the changed external storage permission
                Activity activity = AppContext.mCurrentActivity;
                // Each activity type that handles storage is told about the change in its own way.
                // The document image screen closes and rebuilds its options menu.
                if (activity instanceof SOPeSAWActivity) {
                    ((SOPeSAWActivity) activity).handleWriteExternalStorage(isGranted, additionalInfoProvided);
                } else if (activity instanceof AndroidExplorer) {
                    ((AndroidExplorer) activity).handleWriteExternalStorage(usedPermission.mState);
                } else if (activity instanceof DocumentImage) {
                    activity.closeOptionsMenu();
                    AppContext.mCurrentActivity.invalidateOptionsMenu();
                }

                // A save that was blocked by the missing permission is retried once storage is
                // granted with its extra info. If only the extra info is missing, settings are
                // offered on the first delivery. On a retried delivery, or on denial, the pending
                // save is dropped.
                if (isGranted && WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission != null) {
                    if (additionalInfoProvided) {
                        WorkstepDocumentHandler.saveDocument(WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.first, WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.second, EvberelBoolean.True);
                    } else {
                        if (!alreadyRetried) {
                            checkPermissionsAdditionalInfoProvided(AppContext.mContext, usedPermission.mPermissionNames, true);
                        } else {
                            WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
                        }
                    }
                } else {
                    WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
                }

                // Pending uri data is kept only while the grant exists but the extra info is still
                // missing, so a later retried result can still load it.
                if (!isGranted || additionalInfoProvided) {
                    mTempUri = null;
                    mTempFromIntent = false;
                    mTempShowErrorDialoginCaseOfError = false;
                }
            } else if (usedPermission.isOfType(Manifest.permission.CAMERA)) {
                // The temp fields are cleared after this block whether or not the camera was
                // granted, so a denied request drops its pending attach or annotation.
                if (isGranted) {
                    // The scanner starts only if the app type and its settings still allow a QR
                    // scanner at this point.
                    if(mStartTokenScanner) {
                        if (AppContext.isSignOnPhoneApp() ||
                                (AppContext.isClientApp()
                                        && AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner)) ||
                                (AppContext.isESAWApp()
                                        && isPermissionInManifest(Manifest.permission.CAMERA)
                                        && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner),
                                        AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner)))) {
                            QrCodeHelper.getInstance().executeQrCodeScanner();
                        }
                    } else {
                        // User has just permitted the use of the camera (so there was no camera attached in previous step)
                        // Reuse data from previous step
                        if (mTempAttachType != null) {
                            AttachAndAppendHandler.startWorkstepImageIntent(mTempId, mTempFilePath, mTempAttachType, -1);
                        } else if (mTempPictureAnnotationType != null) {
                            PictureAnnotationHandler.startWorkstepImageIntent(mTempId, mTempFilePath, mTempPictureAnnotationType);
                        }
                    }
                }

                // Reset temp data
                mTempId = null;
                mTempFilePath = null;
                mTempAttachType = null;
                mTempPictureAnnotationType = null;
            } else if ((usedPermission.isOfType(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    usedPermission.isOfType(Manifest.permission.ACCESS_COARSE_LOCATION))
                    && AppContext.isClientApp()) {
                // Location updates start after any location result for client apps, whether
                // granted or denied.
                LocationHandler.startLocationUpdates();
            } else if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                // For devices with api up to 28 the access to bluetooth devices requires
                // location permission and is granted automatically with access coarse or access fine location.
                // From api 29 to 30 however only access fine location grants access to bluetooth devices.
                // From api >= 31, bluetooth permissions must be granted.
                if ((Build.VERSION.SDK_INT <= 28 && usedPermission.isOfType(Manifest.permission.ACCESS_COARSE_LOCATION))
                        || ((Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) && usedPermission.isOfType(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    ((SOPDesktopActivity) AppContext.mCurrentActivity).loadBluetoothDevices();
                }
            }
        }

        SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + mPermissionsDialog);
        // Runs after both branches, so an open dialog redraws with the new states.
        if (mPermissionsDialog != null) {
            mPermissionsDialog.onPermissionsUpdated();
        }
    }

    /**
     * Shows a generic dialog with the not-granted title and the given message, passed under the
     * keys TITLETEXT and MESSAGETEXT.
     */
    public void showPermissionNotGrantedDialog(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.permission_notGranted));
        bundle.putString("MESSAGETEXT", message);
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
    }
}
