/*
 * Lists the SignOnPhone protocol methods, each with a fixed integer code from getValue. fromValue
 * maps a code back to its constant.
 */
package com.evberel.signonphone;

public enum SOPMethodType implements ISOPType {

    MethodAuthenticate(0),
    MethodDisconnect(1),
    MethodGetTask(2),
    MethodSetResult(3),
    MethodCancel(4),
    MethodResult(5);


    private int mValue;

    private SOPMethodType(int value) {
        this.mValue = value;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    /**
     * Scans values() in order. An unknown code, such as 9, returns null rather than throwing.
     */
    public static SOPMethodType fromValue(int val) {
        for (SOPMethodType msgType : SOPMethodType.values()) {
            if (msgType.mValue == val) {
                return msgType;
            }
        }
        return null;
    }
}
