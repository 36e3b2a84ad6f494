/*
 * Declares no methods, so any class can implement it with no further code.
 */
package com.samsung.spensdk.applistener;

public interface SObjectDepthChangeListener {
}
