package com.evberel.utilities.types;

/**
 * Float counterpart of RectangleD: an origin plus a size, used by the float overloads in
 * MetricConversion.
 */
public class RectangleF {
    public float mX;
    public float mY;
    public float mWidth;
    public float mHeight;

    public RectangleF(float x, float y, float width, float height) {
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }
}
