package com.evberel.sdk.signanywhere;

/**
 * This interface will hold all callback methods for SIGNANYWHERE
 */
public interface SignAnywhereEventListener {
    /**
     * This method will be called by the SDK if the signature view failed.
     * @param result additional information
     * @return the listener's result; true is assumed if no listener is set
     */
    boolean onSignatureViewFailedWithResult(String result);

    /**
     * This method will be called by the SDK just before the signature view will be
     * closed.
     */
    void onSignatureViewWillClose();

    /**
     * This method will be called by the SDK after the signature was accepted.
     * @param data optional parameter containing additional information
     */
    void onSignatureAccepted(String data);

    /**
     * This method will be called by the SDK when a signature task will be displayed.
     * @param data optional parameter containing additional information
     */
    void onSignatureTaskWillBeDisplayed(String data);

    /**
     * This method will be called by the SDK after a signature was cancelled.
     * @param data optional parameter containing additional information
     */
    void onSignatureCancelled(String data);

    /**
     * This method will be called by the SDK if the device is not allowed to sign.
     * @return the listener's decision; false if no listener is set
     */
    boolean onDeviceNotAllowedToSign();

    /**
     * This method will be called to get additional information about the device.
     * @return additional device information, or null if no listener is set
     */
    String getAdditionalDeviceInformation();
}
