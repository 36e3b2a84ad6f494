/*
 * Stand-in for OpenIAB (org.onepf.oms, an in-app billing library for several app stores; not
 * served). No app store is connected here, so the store answers unpaid: setup reports failure,
 * no purchase is ever owned and purchase flows fail. Only the members the app calls.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
