/*
 * Mutable pair of double width and height, scaled component-wise by MetricConversion.
 */
package com.evberel.utilities.types;

public class SizeD {
    public double mWidth = 0.0;
    public double mHeight = 0.0;

    public SizeD(double width, double height) {
        this.mWidth = width;
        this.mHeight = height;
    }
}
