package com.evberel.sdk.signonphone;

/**
 * This interface will hold all callback methods for SIGNONPHONE
 */
public interface SignOnPhoneEventListener {
    /**
     * This method will be called by the SDK if the signature view failed.
     * @param errorMessage additional information
     * @return the listener's result; true is assumed if no listener is set
     */
    boolean onSignatureViewFailedWithResult(String errorMessage);

    /**
     * This method will be called by the SDK just before the signature view will be closed.
     */
    void onSignatureViewWillClose();

    /**
     * This method will be called by the SDK after the signature was accepted.
     * @param token the token of the signed task
     */
    void onSignatureAccepted(String token);

    /**
     * This method will be called by the SDK when a signature task will be displayed.
     * @param token the token of the task
     */
    void onSignatureTaskWillBeDisplayed(String token);

    /**
     * This method will be called by the SDK after a signature was cancelled.
     * @param token the token of the task
     */
    void onSignatureCancelled(String token);

    /**
     * This method will be called by the SDK when the phone is connected to a desktop client.
     */
    void onConnectedToClient();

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
