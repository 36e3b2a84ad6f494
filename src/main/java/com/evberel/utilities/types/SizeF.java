/*
 * Float counterpart of SizeD, with public width and height fields.
 */
package com.evberel.utilities.types;

public class SizeF {
    public float mWidth = 0.0F;
    public float mHeight = 0.0F;

    public SizeF(float width, float height) {
        this.mWidth = width;
        this.mHeight = height;
    }
}
