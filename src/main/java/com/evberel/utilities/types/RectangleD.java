/*
 * Mutable axis-aligned rectangle of doubles, stored as an origin plus a size. right and bottom are
 * derived by adding width and height, so x 10 with width 5 gives right 15.
 */
package com.evberel.utilities.types;

public class RectangleD {
    public double mX;
    public double mY;
    public double mWidth;
    public double mHeight;

    public RectangleD(double x, double y, double width, double height) {
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }

    public double left() {
        return this.mX;
    }

    public double top() {
        return this.mY;
    }

    public double right() {
        return this.mX + this.mWidth;
    }

    public double bottom() {
        return this.mY + this.mHeight;
    }
}
