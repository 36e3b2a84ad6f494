/*
 * Undo/redo record for one edit of a text sprite, holding the old and new text, position, size,
 * width and alignment. redo applies the new state and undo the old one, each switching the view to
 * mode 4 and then applying width, text and position in that order. Each returns the union of the
 * bounds before and after, so the whole changed area can be repainted. The notify methods post an
 * object-changed event carrying the sprite's data on the view's event bus.
 */
package com.samsung.sdraw;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

final class CaseFormat implements UndoRedoAction {
    private Layout.Alignment oldAlignment;
    private TextSprite sprite;
    private Editable oldText;
    private Position oldPosition;
    private int oldSize;
    private int oldWidth;
    private Editable newText;
    private Position newPosition;
    private int newSize;
    private int newWidth;
    private Layout.Alignment newAlignment;
    private DrawingController controller;
    private boolean silent;

    public CaseFormat(TextSprite sprite, DrawingController controller, Editable oldText, Editable newText, Position oldPosition, Position newPosition, int oldSize, int newSize, int oldWidth, int newWidth, Layout.Alignment oldAlignment, Layout.Alignment newAlignment) {
        super();
        this.sprite = sprite;
        this.controller = controller;
        this.oldText = oldText;
        this.oldPosition = new Position(oldPosition);
        this.oldSize = oldSize;
        this.oldWidth = oldWidth;
        this.newText = newText;
        this.newPosition = new Position(newPosition);
        this.newSize = newSize;
        this.newWidth = newWidth;
        this.oldAlignment = oldAlignment;
        this.newAlignment = newAlignment;
    }

    @Override
    public final RectF redo() {
        this.controller.view.setMode(4);
        // Copy the bounds before changing anything so the union below covers both where the sprite
        // was and where it ends up.
        RectF bounds = new RectF(this.sprite.getBounds());
        // Width goes from the old to the new value here; undo makes the same call with the
        // arguments swapped.
        this.sprite.changeWidth(this.oldWidth, this.newWidth);
        this.sprite.setText(this.newText, this.newSize, this.newWidth, this.newAlignment);
        BaseSprite target = this.sprite;
        PointF position = this.newPosition;
        target.setPosition(position.x, position.y);
        bounds.union(this.sprite.getBounds());
        // When silent, no repaint is requested, but the combined bounds are still returned for the
        // caller to use.
        if(!this.isSilent()) {
            this.controller.invalidate(null, bounds);
        }

        return bounds;
    }

    @Override
    public final RectF undo() {
        this.controller.view.setMode(4);
        RectF bounds = new RectF(this.sprite.getBounds());
        // Mirror of redo: the same three steps in the same order, with old and new values
        // exchanged.
        this.sprite.changeWidth(this.newWidth, this.oldWidth);
        this.sprite.setText(this.oldText, this.oldSize, this.oldWidth, this.oldAlignment);
        BaseSprite target = this.sprite;
        PointF position = this.oldPosition;
        target.setPosition(position.x, position.y);
        bounds.union(this.sprite.getBounds());
        if(!this.isSilent()) {
            this.controller.invalidate(null, bounds);
        }

        return bounds;
    }

    @Override
    public final boolean contains(BaseSprite other) {
        return this.sprite.equals(other);
    }

    @Override
    public final void notifyRedoEvent() {
        // Redo posts the two flags as false, true; the undo event below posts them as true, false.
        EventBusManager.OnObjectChanged changed = this.controller.view.eventBusManager.new OnObjectChanged(this.sprite.getData(true), false, true);
        this.controller.view.eventBusManager.eventBus.post(changed);
    }

    @Override
    public final void notifyUndoEvent() {
        EventBusManager.OnObjectChanged changed = this.controller.view.eventBusManager.new OnObjectChanged(this.sprite.getData(true), true, false);
        this.controller.view.eventBusManager.eventBus.post(changed);
    }

    private boolean isSilent() {
        boolean result = this.silent;
        return result;
    }
}
