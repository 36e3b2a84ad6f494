/*
 * Stand-in for OpenIAB (org.onepf.oms, an in-app billing library for several app stores; not
 * served). No app store is connected here, so the store answers unpaid: setup reports failure,
 * no purchase is ever owned and purchase flows fail. Only the members the app calls.
 */
package org.onepf.oms.appstore;

public class AmazonAppstore {

    /** The Amazon store's classes are not on this device. */
    public static boolean hasAmazonClasses() {
        return false;
    }
}
