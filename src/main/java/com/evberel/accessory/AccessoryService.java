/*
 * Tracks one attached USB accessory and passes attach, detach and permission events on to
 * registered IAccessorySetupListener objects. onCreate sets up the foreground notification on API
 * 26+ and registers an AccessoryBroadcastReceiver that calls back into this service. It then
 * reports any accessory that is already attached, and onStartCommand moves the service to the
 * foreground. Clients reach add and remove through ServiceBinder, and a new listener is brought up
 * to date with the current state at once. deinit runs from onTaskRemoved or onDestroy: it reports
 * a detach to listeners, disconnects the shared accessory communication, unregisters the receiver
 * and stops the service.
 */
package com.evberel.accessory;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.INotificationActionListener;
import com.evberel.notification.NotificationChannel;
import com.evberel.notification.ProgressNotification;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.ui.AbstractSOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.util.ArrayList;

public class AccessoryService extends Service implements IAccessoryRegisterListener, IAccessorySetupListener, INotificationActionListener {
    /**
     * Last accessory reported by an attach or permission callback, cleared on detach and in
     * deinit. New listeners are brought up to date from it, and the notification tap intent
     * carries it.
     */
    @Nullable
    private UsbAccessory mAttachedAccessory;
    @Nullable
    private UsbManager mUsbManager;
    /**
     * Created in onCreate and set to null in deinit, after which add does nothing and remove
     * returns false.
     */
    @Nullable
    private ArrayList<IAccessorySetupListener> mAccessoryListener;
    @Nullable
    private AccessoryBroadcastReceiver mAccessoryBroadcastReceiver;

    @Nullable
    private ServiceBinder mBinder;
    /**
     * Channel and notification exist only on API 26+; otherwise they stay null and onStartCommand
     * never calls startForeground.
     */
    @Nullable
    private NotificationChannel mAccessoryForegroundNotificationChannel;
    @Nullable
    private ProgressNotification mForegroundNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // store the application context globally
        AppContext.mContext = this.getApplicationContext();
        this.mBinder = new ServiceBinder();
        NotificationHandler.sharedInstance().addNotificationActionListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is built from the package name plus a fixed suffix, so each app that
            // includes this service gets its own channel.
            this.mAccessoryForegroundNotificationChannel = new NotificationChannel((AppContext.mContext.getPackageName()+("_AccesoryForegroundNotificationChannel")), R.string.accessory_foregroundservice_notification_channel_name, android.app.NotificationManager.IMPORTANCE_LOW);
            this.mAccessoryForegroundNotificationChannel.setDescription(R.string.accessory_foregroundservice_notification_channel_description);
            NotificationHandler.sharedInstance().addNotificationChannel(this.mAccessoryForegroundNotificationChannel);

            // getNotificationTapAction compares against this same resource id to recognise taps on
            // this notification.
            this.mForegroundNotification = new ProgressNotification(null, R.id.accessory_foregroundservice_notificationid, this.mAccessoryForegroundNotificationChannel.getChannelId(), true);
            this.mForegroundNotification.setPriority(Notification.PRIORITY_LOW);
            this.mForegroundNotification.setCategory(Notification.CATEGORY_SERVICE);

            this.mForegroundNotification.setContentTitleId(R.string.accessory_foregroundservice_notification_connection_waiting);
        }

        this.mAccessoryListener = new ArrayList<IAccessorySetupListener>();
        this.mAccessoryBroadcastReceiver = new AccessoryBroadcastReceiver(this);

        final IntentFilter filter = new IntentFilter(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // From API 33, receivers registered at runtime need an export flag; NOT_EXPORTED still
        // lets through system broadcasts and the package-targeted permission broadcast this app
        // requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.mAccessoryBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.mAccessoryBroadcastReceiver, filter);
        }

        // Must be set before the onAccessoryAttached call below, because that method checks and
        // requests permission only when the manager is non-null.
        this.mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessoryList = AccessoryService.getAttachedAccessories(this);
        // Only the first listed accessory is used; a null or empty list reports nothing.
        final UsbAccessory accessory = ((accessoryList != null) && (accessoryList.length > 0) ? accessoryList[0] : null);
        if (accessory != null) {
            this.onAccessoryAttached(accessory, false);
        }
    }

    public static boolean supportsUSBAccessory(Context context) {
        final PackageManager pm = ((context != null) ? context.getPackageManager() : null);
        return (pm != null) && pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
    }

    /**
     * @param applicationContext The application context.
     * @return true if preferences support USB accessory and device supports USB accessory.
     */
    public static boolean supportsUSBAccessoryAndIsAccessorySigningEnabled(@Nullable final Context applicationContext) {
        // Always test for USB accessory feature.
        final boolean supportsUSBAccessory = AccessoryService.supportsUSBAccessory(applicationContext);
        // The preference is read only when the hardware feature exists; without the feature the
        // result is false whatever the preference says, and an unset key falls back to the
        // resource default.
        if (supportsUSBAccessory) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);

            if (pref != null) {
                return pref.getBoolean(applicationContext.getString(R.string.pref_key_enable_accessorysigning),
                        applicationContext.getResources().getBoolean(R.bool.pref_default_enable_accessorysigning));
            }
        }

        return false;
    }

    public static UsbAccessory[] getAttachedAccessories(Context context) {
        final UsbManager manager = ((context != null) ? (UsbManager) context.getSystemService(Context.USB_SERVICE) : null);
        // Returns an empty array for a null context, but the manager may itself return null, so
        // callers check for both.
        return ((manager != null) ? manager.getAccessoryList() : new UsbAccessory[0]);
    }

    public static boolean isAccessoryAttached(Context context) {
        UsbAccessory[] accessoryList = AccessoryService.getAttachedAccessories(context);
        return ((accessoryList != null) && (accessoryList.length > 0));
    }

    /**
     * False when the context or the accessory is null.
     */
    public static boolean accessoryHasPermission(Context context, UsbAccessory accessory) {
        final UsbManager manager = ((context != null) && (accessory != null) ? (UsbManager) context.getSystemService(Context.USB_SERVICE) : null);
        return (manager != null) && manager.hasPermission(accessory);
    }

    public static void requestAccessoryPermission(Context context, UsbAccessory accessory) {
        final UsbManager manager = ((context != null) && (accessory != null) ? (UsbManager) context.getSystemService(Context.USB_SERVICE) : null);
        // Does nothing when permission is already held, so no dialog is shown again. The answer
        // arrives as a permission broadcast to AccessoryBroadcastReceiver, and setPackage limits
        // that broadcast to this app.
        if ((manager != null) && !manager.hasPermission(accessory)) {
            final int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The system fills the accessory and the answer into the intent, so it must be
                // mutable; Android 12 and later reject PendingIntents without a mutability flag.
                flags = PendingIntent.FLAG_MUTABLE;
            } else {
                flags = 0;
            }
            manager.requestPermission(accessory, PendingIntent.getBroadcast(context, 0, new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION).setPackage(context.getPackageName()), flags));
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Skipped below API 26 or when no notification was built, so the service then keeps
        // running without foreground status.
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (this.mForegroundNotification != null) ) {
            NotificationHandler.sharedInstance().showNotification(this.getApplicationContext(), this.mForegroundNotification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+ declares the connected-device foreground type to match the USB accessory
                // use.
                this.startForeground(this.mForegroundNotification.getNotificationId(), this.mForegroundNotification.create(this.getApplicationContext()).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                this.startForeground(this.mForegroundNotification.getNotificationId(), this.mForegroundNotification.create(this.getApplicationContext()).build());
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public synchronized void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // deinit may run here and again from onDestroy. Because the first run nulls the list,
        // receiver and notification, a second run skips the listener callbacks and the unregister.
        this.deinit();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        this.deinit();
    }

    private synchronized void deinit() {
        if (this.mAccessoryListener != null) {
            // Listeners hear a detach with the last known accessory before the list is dropped, so
            // no client is left believing a device is still attached.
            for (IAccessorySetupListener listener : this.mAccessoryListener) {
                if (listener != null) {
                    listener.onAccessoryDetached(this.mAttachedAccessory);
                }
            }
            this.mAccessoryListener.clear();
            // With the list null, any later addAccessorySetupListener call is ignored.
            this.mAccessoryListener = null;
        }

        this.mAttachedAccessory = null;
        this.mUsbManager = null;

        // disconnect the accessory communication if still connected
        if (SOPAccessoryCommunication.sharedInstance().isConnected()) {
            SOPAccessoryCommunication.sharedInstance().disconnect();
        }

        if (this.mAccessoryBroadcastReceiver != null) {
            // Unregisters the receiver that onCreate registered; the null check stops a second
            // unregister, which Android rejects with an IllegalArgumentException.
            this.unregisterReceiver(this.mAccessoryBroadcastReceiver);
            this.mAccessoryBroadcastReceiver = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the foreground notification from the status bar.
            this.stopForeground(true);
        }

        if (this.mForegroundNotification != null) {
            NotificationHandler.dismissNotification(this.getApplicationContext(), this.mForegroundNotification);
        }
        this.mForegroundNotification = null;
        this.mAccessoryForegroundNotificationChannel = null;

        this.stopSelf();
    }

    @Override
    public synchronized void onAccessoryAttached(UsbAccessory accessory, boolean error) {
        SIGNificantLog.i(this.getClass().getName(), "Accessory attached!");
        // Stored before listeners are called, so a listener added during this call is brought up
        // to date with the same accessory.
        this.mAttachedAccessory = accessory;

        if (this.mAccessoryListener != null) {
            for (IAccessorySetupListener listener : this.mAccessoryListener) {
                if (listener != null) {
                    listener.onAccessoryAttached(accessory, error);
                }
            }
        }

        // Skipped for a null accessory or after deinit has cleared the manager.
        if ((accessory != null) && (this.mUsbManager != null)) {
            // direct permission boolean
            final boolean hasPermission = this.mUsbManager.hasPermission(accessory);
            // Listeners always get the current permission state right away, even when it is false.
            // Example: an accessory without permission gives attach, then permission false, then a
            // request; after the user allows it, the broadcast brings permission true.
            this.onAccessoryPermissionGranted(accessory, hasPermission);

            // request permission
            if (!hasPermission) {
                final int flags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Mutable for the same reason as in requestAccessoryPermission. Both places
                    // use request code 0 with the same intent, so they share one PendingIntent.
                    flags = PendingIntent.FLAG_MUTABLE;
                } else {
                    flags = 0;
                }
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION).setPackage(this.getPackageName()), flags);
                this.mUsbManager.requestPermission(accessory, pendingIntent);
            }
        }
    }

    @Override
    public synchronized void onAccessoryDetached(UsbAccessory accessory) {
        SIGNificantLog.i(this.getClass().getName(), "Accessory detached!");
        // Cleared whichever accessory is reported, since only one accessory is tracked.
        this.mAttachedAccessory = null;

        if (this.mAccessoryListener != null) {
            for (IAccessorySetupListener listener : this.mAccessoryListener) {
                if (listener != null) {
                    listener.onAccessoryDetached(accessory);
                }
            }
        }
    }

    @Override
    public synchronized void onAccessoryPermissionGranted(UsbAccessory accessory, boolean permissionGranted) {
        SIGNificantLog.i(this.getClass().getName(), "Accessory permission granted: " + permissionGranted);
        // Also set when permission is denied. A permission broadcast without an accessory extra
        // passes null and so clears the stored accessory.
        this.mAttachedAccessory = accessory;

        if (this.mAccessoryListener != null) {
            for (IAccessorySetupListener listener : this.mAccessoryListener) {
                if (listener != null) {
                    listener.onAccessoryPermissionGranted(accessory, permissionGranted);
                }
            }
        }
    }

    @Override
    public synchronized void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        // Null, duplicate listeners and calls after deinit are ignored.
        if ( (this.mAccessoryListener != null) && (accessorySetupListener != null) && (!this.mAccessoryListener.contains(accessorySetupListener)) ) {
            this.mAccessoryListener.add(accessorySetupListener);

            // instantly setup current active accessory state
            if (this.mAttachedAccessory != null) {
                // State is replayed in the same order as live events, attach first and then the
                // permission state read fresh from UsbManager.
                accessorySetupListener.onAccessoryAttached(this.mAttachedAccessory, false);
                accessorySetupListener.onAccessoryPermissionGranted(this.mAttachedAccessory, AccessoryService.accessoryHasPermission(this.getApplicationContext(), this.mAttachedAccessory));
            } else {
                // Passes null, which tells the new listener that no accessory is attached.
                accessorySetupListener.onAccessoryDetached(this.mAttachedAccessory);
            }
        }
    }

    @Override
    public synchronized boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        // False for a null listener, after deinit, or when the listener was not registered.
        return ( (this.mAccessoryListener != null) && (accessorySetupListener != null) ? this.mAccessoryListener.remove(accessorySetupListener) : false);
    }

    @Nullable
    @Override
    public PendingIntent getNotificationTapAction(int notificationId) {
        // Only taps on the foreground notification open SOPDesktopActivity, and only while the
        // current activity is not a signature capture screen; otherwise it returns null.
        if ( (notificationId == R.id.accessory_foregroundservice_notificationid) && !(AppContext.mCurrentActivity instanceof AbstractSOPCaptureSignature) ) {
            final Intent intent = new Intent(this, SOPDesktopActivity.class);
            // The extra may be null when no accessory is attached.
            intent.putExtra("bundle_already_attached_accessory", mAttachedAccessory);

            final int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The intent is fully built here, so it can be immutable on API 23+.
                // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
                // request code, so the latest accessory is delivered.
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            return PendingIntent.getActivity(this, 0, intent, flags);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public PendingIntent getDeleteIntent(int notificationId) {
        return null;
    }

    @Nullable
    @Override
    public PendingIntent getNotificationButtonAction(int notificationId, int buttonId) {
        return null;
    }

    /**
     * Local binder: clients in the same process cast the IBinder from onBind to this class to
     * reach the running service.
     */
    public class ServiceBinder extends Binder {
        public IAccessoryRegisterListener getAccessoryRegisterListener() {
            return AccessoryService.this;
        }

        public ProgressNotification getForegroundServiceNotification() {
            // Null below API 26 or after deinit.
            return AccessoryService.this.mForegroundNotification;
        }
    }

}
