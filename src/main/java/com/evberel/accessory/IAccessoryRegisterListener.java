/*
 * Contract for registering and unregistering IAccessorySetupListener objects with an accessory
 * event source.
 */
package com.evberel.accessory;

public interface IAccessoryRegisterListener {
    void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener);
    boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener);
}
