/*
 * Records a move of several draw items as one undoable step: each item is paired with an offset in
 * an ItemState, redo shifts every item by its offset and undo by the negated offset. Both
 * directions return the union of the moved items' bounds, re-record unselected stroke sprites
 * through the host's history recorder and refresh the core. The notify methods post one
 * object-changed event per item on the host's event bus.
 */
package com.samsung.sdraw;

import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

final class ShiftItemsAction implements UndoAction {
    /**
     * One ItemState per item, in the order of the list given to the constructor; updatePoint picks
     * its entry by that order.
     */
    private ArrayList<ItemState> engines;
    private DrawHost host;

    public ShiftItemsAction(List<DrawItem> list, DrawHost drawHost) {
        this.engines = new ArrayList<>();
        for (DrawItem drawItem : list) {
            this.engines.add(new ItemState(drawItem));
            // Sprites are enabled as soon as they join the action.
            if (drawItem instanceof Sprite) {
                ((Sprite) drawItem).setEnabled(true);
            }
        }
        this.host = drawHost;
    }

    public final void updatePoint(int i, float x, float y) {
        this.engines.get(i).setOffset(y, x);
    }

    @Override
    public final RectF redo() {
        // Starts empty, so RectF.union takes the first non-empty item bounds as they are and grows
        // from there.
        RectF area = new RectF();
        for (ItemState itemState : this.engines) {
            itemState.item.shift(itemState.offset);
            area.union(itemState.item.getBounds());
            // Only unselected stroke sprites lose their clip and get a fresh realtime draw
            // command; selected ones keep theirs.
            if ((itemState.item instanceof StrokeSprite) && !itemState.item.isSelected()) {
                ((StrokeSprite) itemState.item).setClip((Region) null);
                this.host.core.history.recorder.record(new RealtimeDrawCommand((StrokeSprite) itemState.item, null, false));
            }
        }
        this.host.core.refresh(3);
        return area;
    }

    @Override
    public final RectF undo() {
        RectF area = new RectF();
        for (ItemState itemState : this.engines) {
            // The same offset with its sign flipped, so undo after redo puts each item back where
            // it started.
            itemState.item.shift(-itemState.offset);
            area.union(itemState.item.getBounds());
            if ((itemState.item instanceof StrokeSprite) && !itemState.item.isSelected()) {
                ((StrokeSprite) itemState.item).setClip((Region) null);
                this.host.core.history.recorder.record(new RealtimeDrawCommand((StrokeSprite) itemState.item, null, false));
            }
        }
        this.host.core.refresh(3);
        return area;
    }

    @Override
    public final boolean contains(DrawItem drawItem) {
        for (ItemState itemState : this.engines) {
            // Matching uses equals, so the result follows DrawItem's equality rather than identity
            // or list position.
            if (itemState.item.equals(drawItem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void notifyUndoEvent() {
        for (ItemState itemState : this.engines) {
            EventBusManager eventBusManager = this.host.core.events;
            // The only difference from notifyRedoEvent is the flag pair, (true, false) here
            // against (false, true) there.
            EventBusManager.OnObjectChanged changed = eventBusManager.new OnObjectChanged(itemState.item.snapshot(false), true, false);
            eventBusManager.bus.post(changed);
        }
    }

    @Override
    public final void notifyRedoEvent() {
        for (ItemState itemState : this.engines) {
            EventBusManager eventBusManager = this.host.core.events;
            EventBusManager.OnObjectChanged changed = eventBusManager.new OnObjectChanged(itemState.item.snapshot(false), false, true);
            eventBusManager.bus.post(changed);
        }
    }
}
