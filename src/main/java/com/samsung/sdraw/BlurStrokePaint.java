/*
 * Stroke paint that sets a normal-style blur mask filter of radius 5 when constructed.
 */
package com.samsung.sdraw;

import android.graphics.BlurMaskFilter;

final class BlurStrokePaint extends StrokePaint {
    public BlurStrokePaint() {
        setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL));
    }
}
