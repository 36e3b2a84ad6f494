/*
 * Holds an owning sprite and one x,y point, which setPoint replaces in a single call.
 */
package com.samsung.sdraw;

final class BasicBezier {

    protected BaseSprite owner;
    protected float x;
    protected float y;

    protected BasicBezier(BaseSprite owner) {
        this.owner = owner;
    }

    protected final void setPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
