/*
 * Stand-in for JniBitmapHolder of the AndroidJniBitmapOperations library, which keeps a bitmap in
 * native memory and rotates, crops and scales it there (a JNI .so, not served by any registry).
 * This copy does the same work in plain Java on android.graphics.Bitmap and Matrix; it holds the
 * bitmap on the Java heap instead of native memory.
 */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {

    public enum ScaleMethod {
        NearestNeighbour, BilinearInterpolation
    }

    private Bitmap mBitmap;

    public JniBitmapHolder() {
    }

    public JniBitmapHolder(final Bitmap bitmap) {
        storeBitmap(bitmap);
    }

    /**
     * Keeps a copy of the bitmap; the caller may recycle its own afterwards.
     */
    public void storeBitmap(final Bitmap bitmap) {
        freeBitmap();
        mBitmap = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    public void rotateBitmapCw90() {
        transform(90);
    }

    public void rotateBitmapCcw90() {
        transform(-90);
    }

    public void rotateBitmap180() {
        transform(180);
    }

    /**
     * Keeps the pixels from (left, top) up to, not including, (right, bottom).
     */
    public void cropBitmap(final int left, final int top, final int right, final int bottom) {
        if (mBitmap == null) {
            return;
        }
        replace(Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top));
    }

    public void scaleBitmap(final int newWidth, final int newHeight, final ScaleMethod scaleMethod) {
        if (mBitmap == null) {
            return;
        }
        replace(Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, scaleMethod == ScaleMethod.BilinearInterpolation));
    }

    /**
     * Returns the held bitmap and lets go of it; null if none is held.
     */
    public Bitmap getBitmapAndFree() {
        final Bitmap bitmap = mBitmap;
        mBitmap = null;
        return bitmap;
    }

    public void freeBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void transform(final float degrees) {
        if (mBitmap == null) {
            return;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    private void replace(final Bitmap result) {
        if (result != mBitmap) {
            mBitmap.recycle();
        }
        mBitmap = result;
    }
}
