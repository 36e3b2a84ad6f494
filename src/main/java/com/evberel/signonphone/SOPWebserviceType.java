/*
 * Web service calls whose getValue is the ordinal, so reordering constants changes values.
 */
package com.evberel.signonphone;

public enum SOPWebserviceType implements ISOPType {

    GetVersion,
    GetTokenLength,
    GetSignTask,
    SetSignTask,
    CancelTask;

    @Override
    public int getValue() {
        return this.ordinal();
    }
}
