package com.evberel.signonphone.online;

/**
 * Receives the results of SOPOnlineCommunication: the customer logo and the errors of the
 * sign-task chain.
 */
public interface SOPOnlineResultListener {

    /**
     * @param errorCode the error code, or a title for errors found on the device
     * @param errorMessage the message to show
     */
    void onHandleError(String errorCode, String errorMessage);

    /**
     * @param response the bytes of the logo image, or null when it could not be loaded
     */
    void onLoadLogoWithResult(byte[] response);
}
