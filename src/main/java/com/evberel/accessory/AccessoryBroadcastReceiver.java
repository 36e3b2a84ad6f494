/*
 * Turns USB accessory broadcasts into calls on the IAccessorySetupListener given at construction.
 * For each intent it reads the action and the optional accessory extra, then calls the attach,
 * detach or permission method that matches the action. Intents without an action, unknown actions
 * and a null listener produce no callback.
 */
package com.evberel.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import androidx.annotation.Nullable;

import com.evberel.helper.SIGNificantLog;

/**
 * Receives intent for setup of the accessory.
 *
 * Attach, detach and permission broadcasts are forwarded to the given IAccessorySetupListener.
 */
public class AccessoryBroadcastReceiver extends BroadcastReceiver {
    /**
     * AccessoryService uses this action both in its intent filter and in the permission-request
     * PendingIntent, so the user's permission answer comes back to this receiver.
     */
    public static final String ACTION_USB_ACCESSORY_PERMISSION = "android.hardware.usb.action.USB_ACCESSORY_PERMISSION";
    public static final String ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND = "android.hardware.usb.action.USB_ACCESSORY_ATTACHED_WORKAROUND";
    /**
     * May be null; every callback is then skipped, though the broadcast is still logged.
     */
    private final IAccessorySetupListener mAccessorySetupListener;

    /**
     * @param accessorySetupListener A callback for setup of accessory.
     */
    public AccessoryBroadcastReceiver(@Nullable final IAccessorySetupListener accessorySetupListener) {
        this.mAccessorySetupListener = accessorySetupListener;
    }

    @Override
    public synchronized void onReceive(Context context, @Nullable Intent intent) {
        final String action = (intent != null ? intent.getAction() : null);
        // Null when the intent or the extra is missing, and it is passed on as is, so listeners
        // must accept a null accessory.
        final UsbAccessory accessory = ((intent != null) && intent.hasExtra(UsbManager.EXTRA_ACCESSORY) ? intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY) : null);

        SIGNificantLog.i(this.getClass().getName(), "Accessory - received broadcast action: " + action + " | accessory: " + accessory);
        if( action != null) {
            switch (action) {
                case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                case ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND:
                    // both attach actions are handled as the same event
                    if (this.mAccessorySetupListener != null) {
                        // Broadcast attach events always pass true here, while AccessoryService
                        // passes false for an accessory it finds already attached at startup.
                        this.mAccessorySetupListener.onAccessoryAttached(accessory, true);
                    }
                    break;
                case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                    if (this.mAccessorySetupListener != null) {
                        this.mAccessorySetupListener.onAccessoryDetached(accessory);
                    }
                    break;
                case ACTION_USB_ACCESSORY_PERMISSION:
                    if (this.mAccessorySetupListener != null) {
                        // A missing extra counts as denied, the same as an explicit false.
                        final boolean permissionGranted = ((intent != null) && intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED) ? intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) : false);
                        SIGNificantLog.i(this.getClass().getName(), "Accessory - received broadcast action: " + action + " | permission granted: " +permissionGranted);
                        this.mAccessorySetupListener.onAccessoryPermissionGranted(accessory, permissionGranted);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
