/*
 * BDef implementation that draws nothing and ignores attached sprites.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

final class BeautifyDef implements BDef {
    @Override
    public final void draw(Canvas canvas) {
    }

    @Override
    public final void attachSprite(StrokeSprite sprite) {
    }

    @Override
    public final Path getPath() {
        // A fresh empty object is built on every call; getBounds does the same whatever its flag,
        // so callers may change what they get.
        return new Path();
    }

    @Override
    public final RectF getBounds(boolean flag) {
        return new RectF();
    }
}
