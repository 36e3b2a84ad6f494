package com.evberel.sdk.enroll;

/**
 * This interface will hold all callback methods for ENROLL
 */
public interface EnrollEventListener {
    /**
     * This method will be called if an error occurred while communicating with the
     * biometric server.
     * @param errormessage additional information
     */
    void onBiometricServerErrorOccurred(String errormessage);

    /**
     * This method will be called if the enrollment (creation of the biometric profile)
     * on the server is finished.
     * @param success true if the enrollment was successful
     */
    void onEnrollmentDidFinish(boolean success);

    /**
     * This method will be called after the verification (comparison) of the biometric
     * data on the server is finished.
     * @param success true if the signature matches the uploaded biometric signatures
     *                for this user
     * @param score resulting value for this verification
     */
    void onVerificationDidFinish(boolean success, int score);
}
