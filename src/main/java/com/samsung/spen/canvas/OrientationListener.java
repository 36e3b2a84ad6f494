/*
 * Marker type with no methods, handed to the engine as its orientation-change listener.
 */
package com.samsung.spen.canvas;

public interface OrientationListener {
}
