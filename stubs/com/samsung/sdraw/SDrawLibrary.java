/*
 * Stand-in for the Samsung S Pen SDK's com.samsung.sdraw.SDrawLibrary (a device SDK, not served by
 * any registry). There is no Samsung S Pen device on this machine, so no model is supported.
 */
package com.samsung.sdraw;

public class SDrawLibrary {

    public static boolean isSupportedModel() {
        return false;
    }
}
