package com.evberel.accessory;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.ProgressNotification;

import java.util.ArrayList;

/**
 * Service connection which registers IAccessoryListener.RegisterListener to actual AccessoryService.
 */
public class AccessoryServiceConnection implements ServiceConnection, IAccessoryRegisterListener {
    private static final String DEBUG_TAG = "AccessoryServiceConnection";

    @Nullable
    private IAccessoryRegisterListener mAccessoryRegisterListener;
    @Nullable
    private AccessoryService.ServiceBinder mServiceBinder;

    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Used to record the inserted AccessorySetupListeners bindings. Normally only required on initial binding.
     */
    private final ArrayList<IAccessorySetupListener> mAccessoryListener;

    /**
     * The local list keeps listeners added before binding and survives disconnects, so they can be
     * registered with the service on every connection.
     */
    public AccessoryServiceConnection( ) {
        this.mAccessoryListener = new ArrayList<IAccessorySetupListener>();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        SIGNificantLog.d(AccessoryServiceConnection.DEBUG_TAG, "Trying to register IAccessoryListener.RegisterListener to accessory service ...");

        try {
            // The cast fails for a binder from another process. That exception is caught below and
            // only logged.
            this.mServiceBinder = (AccessoryService.ServiceBinder)binder;
            this.mAccessoryRegisterListener = this.mServiceBinder.getAccessoryRegisterListener();
            if (this.mAccessoryRegisterListener != null) {
                // Register previously added listeners
                for (IAccessorySetupListener listener : this.mAccessoryListener) {
                    // The service ignores listeners it already holds, so replaying them on a
                    // reconnect does not duplicate them.
                    this.mAccessoryRegisterListener.addAccessorySetupListener(listener);
                }
            }
        } catch (Exception e) {
            SIGNificantLog.e(AccessoryServiceConnection.DEBUG_TAG, "Failed to register IAccessoryListener.RegisterListener to accessory service:", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The listener and binder are cleared after disconnect, so later add and remove calls only
        // update the local list and the notification getter returns null.
        if (this.mAccessoryRegisterListener != null) {

            SIGNificantLog.d(AccessoryServiceConnection.DEBUG_TAG, "Trying to unregister IAccessoryListener.RegisterListener to accessory service ...");

            // Unregister all inserted listeners
            boolean allRemoved = true;
            for (IAccessorySetupListener listener : this.mAccessoryListener) {
                boolean removed = this.mAccessoryRegisterListener.removeAccessorySetupListener(listener);
                allRemoved = allRemoved && removed;
            }
            if (!allRemoved) {
                SIGNificantLog.w(AccessoryServiceConnection.DEBUG_TAG, "Failed to unregister IAccessoryListener.RegisterListener to accessory service.");
            }
        }

        this.mAccessoryRegisterListener = null;
        this.mServiceBinder = null;
    }

    @Override
    public void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        if (accessorySetupListener != null) {
            // Forwarded to the service even when already recorded, because the service ignores
            // duplicates itself.
            if (!mAccessoryListener.contains(accessorySetupListener)) {
                mAccessoryListener.add(accessorySetupListener);
            }

            if (this.mAccessoryRegisterListener != null) {
                this.mAccessoryRegisterListener.addAccessorySetupListener(accessorySetupListener);
            }
        }
    }

    @Override
    public boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        if (accessorySetupListener != null) {
            boolean removed = mAccessoryListener.remove(accessorySetupListener);
            if (this.mAccessoryRegisterListener != null) {
                // While connected, the service's result replaces the local result.
                removed = this.mAccessoryRegisterListener.removeAccessorySetupListener(accessorySetupListener);
            }
            return removed;
        }

        return false;
    }

    /**
     * The actual notification object shown by the foreground service.
     * @return Notification object which is shown by the accessory foreground service, null if not supported or service is not yet connected.
     */
    public ProgressNotification getAccessoryServiceForegroundNotification( ) {
        // Null until the first connection.
        return ((this.mServiceBinder != null) ? this.mServiceBinder.getForegroundServiceNotification() :  null);
    }


}
