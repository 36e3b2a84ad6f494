/*
 * Abstract sprite base that adds an enabled flag, a clip region, bounds, a bitmap, a finished
 * flag, a retained flag and an atomic id starting at -1. The bitmap is recycled and dropped by
 * recycleBitmap or clear, after which hasBitmap reports false. Retaining a sprite also makes it
 * non-editable.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.concurrent.atomic.AtomicLong;

abstract class Beta extends BaseSprite {
    private boolean enabled = false;
    protected RectF bounds;
    private Region clip;
    Rect rect;
    protected Bitmap bitmap;
    private boolean finished = false;
    private boolean retained;
    AtomicLong id = new AtomicLong(-1);

    Beta() {
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final Region getClip() {
        return this.clip;
    }

    public final void setClip(Region clip) {
        this.clip = clip;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final boolean hasBitmap() {
        // False both when no bitmap is set and when the set bitmap has already been recycled, so a
        // recycled bitmap counts as absent.
        boolean available = (this.bitmap == null) || (this.bitmap.isRecycled()) ? false : true;
        return available;
    }

    public final void recycleBitmap() {
        // Checking isRecycled first avoids recycling twice; the field is nulled in either case.
        if((this.bitmap != null) && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }

        this.bitmap = null;
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    final boolean isRetained() {
        return this.retained;
    }

    void setRetained(boolean retained) {
        // Editable is set to the opposite of retained before the flag itself is stored.
        this.setEditable(!retained);
        this.retained = retained;
    }

    @Override
    public void clear() {
        // Unlike recycleBitmap, this also drops the clip region; bounds, flags and id stay as they
        // are.
        if((this.bitmap != null) && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }

        this.bitmap = null;
        this.clip = null;
    }
}
