/*
 * Decides whether a touch point or small rectangle hits a sprite's drawn content. hitTest first
 * rejects hidden items and points outside the item rectangle, then inactive stroke sprites; a
 * sprite with a clip region is tested against that region, otherwise a one-pixel rectangle goes to
 * hasVisibleInk. hasVisibleInk narrows the base class answer only in mode 2 while the resource
 * monitor reports memory as the main resource, by rendering the sprite and scanning the pixels
 * under the query for any value other than the background.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

final class SpriteHitTester extends HitTester {
    /**
     * May be null, in which case hasVisibleInk never renders pixels.
     */
    private SystemResourceMonitor resourceMonitor;

    public SpriteHitTester(DrawItem drawItem, SystemResourceMonitor systemResourceMonitor) {
        super(drawItem);
        this.resourceMonitor = systemResourceMonitor;
    }

    @Override
    public final boolean hitTest(TouchPoint touchPoint) {
        if (isOutsideBounds(touchPoint)) {
            return false;
        }
        Sprite sprite = (Sprite) this.item;
        if ((sprite instanceof StrokeSprite) && !((StrokeSprite) sprite).isActive()) {
            return false;
        }
        Region clip = sprite.getClip();
        if (clip != null) {
            TouchPoint localPoint = new TouchPoint(touchPoint);
            // The clip region is read in item-local coordinates, so the point is shifted by the
            // item rectangle's top-left corner before the rounded lookup; a touch at (105, 210) on
            // a rectangle at (100, 200) tests (5, 10).
            localPoint.offset(-this.item.getRect().left, -this.item.getRect().top);
            return clip.contains(Math.round(localPoint.x), Math.round(localPoint.y));
        }
        // Mode 1 makes hasVisibleInk return the base class answer as it is; the pixel scan is
        // reached only with mode 2.
        return hasVisibleInk(new RectF(touchPoint.x, touchPoint.y, touchPoint.x + 1.0f, 1.0f + touchPoint.y), 1);
    }

    @Override
    public final boolean hasVisibleInk(RectF queryRect, int i) {
        boolean hasVisibleInk = super.hasVisibleInk(queryRect, i);
        // A miss from the base class is final, and any mode other than 2 keeps its answer
        // unchanged.
        if (!hasVisibleInk || i != 2) {
            return hasVisibleInk;
        }
        DrawItem drawItem = (Sprite) this.item;
        boolean isStroke = drawItem instanceof StrokeSprite;
        if (isStroke && !((StrokeSprite) drawItem).isActive()) {
            return false;
        }
        if (this.resourceMonitor == null || this.resourceMonitor.getMainResource() != SystemResourceMonitor.MainResource.Memory) {
            return hasVisibleInk;
        }
        Rect rect = new Rect();
        drawItem.getBounds().roundOut(rect);
        Bitmap render = drawItem.render(rect, null, false);
        this.resourceMonitor.flush();
        // The bitmap covers the rounded-out bounds, so its origin is kept here to turn the
        // intersected rectangle back into bitmap coordinates for getPixels.
        int left = rect.left;
        int top = rect.top;
        if (render == null || render.isRecycled()) {
            return hasVisibleInk;
        }
        Rect queryBounds = new Rect();
        queryRect.roundOut(queryBounds);
        // After this the rectangle holds only the part of the query that lies over the rendered
        // bounds, and its width times height fixes how many pixels are read.
        rect.intersect(queryBounds);
        int width = rect.width();
        int height = rect.height();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        render.getPixels(pixels, 0, width, rect.left - left, rect.top - top, width, height);
        // Pixels equal to the background value (white for erasers, transparent otherwise) carry no ink
        i = (!isStroke || ((StrokeSprite) drawItem).getType() != StrokeSprite.Type.Eraser) ? 0 : -1;
        hasVisibleInk = false;
        for (int index = 0; index < pixelCount; index++) {
            if (pixels[index] != i) {
                hasVisibleInk = true;
                break;
            }
        }
        if (!(render == null || render.isRecycled())) {
            // The bitmap is made for this check alone and is recycled once scanned.
            render.recycle();
        }
        return hasVisibleInk;
    }

    private boolean isOutsideBounds(TouchPoint touchPoint) {
        if (!this.item.isVisible()) {
            return true;
        }
        RectF rect = this.item.getRect();
        // Edges count as inside, so a point exactly on the rectangle's right or bottom edge still
        // goes on to the finer tests.
        if (touchPoint.x < rect.left || touchPoint.x > rect.right || touchPoint.y < rect.top || touchPoint.y > rect.bottom) {
            return true;
        }
        return false;
    }
}
