/*
 * Mutable point with public double coordinates. The no-argument constructor gives the origin.
 */
package com.evberel.utilities.types;

public class PointD {
    public double mX;
    public double mY;

    public PointD() {
        this.mX = 0.0;
        this.mY = 0.0;
    }

    public PointD(double x, double y) {
        this.mX = x;
        this.mY = y;
    }
}
