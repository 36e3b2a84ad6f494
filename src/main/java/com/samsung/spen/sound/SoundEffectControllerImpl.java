/*
 * Routes volume and stop requests to SoundEffect fields, choosing the field either by an int sound
 * type or by a fixed effect name, and skipping any field that is still null. Each interface method
 * forwards to a public helper. The type-based helpers share one dispatch: 0 selects the pen
 * fields, 1 and 8 the eraser, 2 the brush, 6 the fill and 7 the lasso. Which of the base, down or
 * up fields a type reaches depends on the helper. Every boolean method returns true whatever
 * branch runs, so the result carries no success or failure.
 */
package com.samsung.spen.sound;

import android.content.Context;

import com.samsung.samm.lib.engine.sound.SoundEffect;
import com.samsung.samm.lib.engine.sound.SoundEffectManager;
import com.samsung.spensdk.applistener.CustomSoundEffectSettingListener;

public class SoundEffectControllerImpl implements SoundEffectController {
    /**
     * Released only by releaseAllEffects when its flag is true; no other method touches it.
     */
    private SoundEffectManager effectManager = null;
    /**
     * Base effects per tool, adjusted only by applyInitialVolume.
     */
    private SoundEffect penEffect = null;
    private SoundEffect eraserEffect = null;
    private SoundEffect brushEffect = null;
    private SoundEffect fillEffect = null;
    private SoundEffect lassoEffect = null;
    /**
     * Down effects per tool, targeted by playEffectSound and releaseEffectSound and stopped by
     * releaseAllEffects.
     */
    private SoundEffect penDownEffect = null;
    private SoundEffect eraserDownEffect = null;
    private SoundEffect brushDownEffect = null;
    private SoundEffect fillDownEffect = null;
    private SoundEffect lassoDownEffect = null;
    /**
     * Up effects per tool, adjusted only by applyEffectLevel; no method here stops them.
     */
    private SoundEffect penUpEffect = null;
    private SoundEffect eraserUpEffect = null;
    private SoundEffect brushUpEffect = null;
    private SoundEffect fillUpEffect = null;
    private SoundEffect lassoUpEffect = null;
    /**
     * Reached through sound type 4, but only in playEffectSound and releaseEffectSound;
     * releaseAllEffects also stops it.
     */
    private SoundEffect penMoveEffect = null;
    /**
     * The hover, select, shape, text and touch effects have their own volume and stop methods and
     * are never picked by sound type.
     */
    private SoundEffect hoverEffect = null;
    private SoundEffect selectEffect = null;
    private SoundEffect shapeEffect = null;
    private SoundEffect textEffect = null;
    private SoundEffect touchEffect = null;

    public SoundEffectControllerImpl(Context context) {
    }

    @Override
    public void setCustomSoundEffectListener(CustomSoundEffectSettingListener listener) {
        // Intentionally does nothing.
    }

    /**
     * From here, each interface method passes its arguments unchanged to the matching helper, so
     * callers holding the concrete class get the same effect through either name.
     */
    @Override
    public boolean releaseAll(boolean bClose) {
        return releaseAllEffects(bClose);
    }

    @Override
    public boolean setInitialVolume(int soundType, float percent) {
        return applyInitialVolume(soundType, percent);
    }

    @Override
    public boolean playEffect(int soundType, float percent) {
        return playEffectSound(soundType, percent);
    }

    @Override
    public boolean setEffectLevel(int soundType, float percent) {
        return applyEffectLevel(soundType, percent);
    }

    @Override
    public boolean setHoverVolume(float percent) {
        return applyHoverVolume(percent);
    }

    @Override
    public boolean setSelectVolume(float percent) {
        return applySelectVolume(percent);
    }

    @Override
    public boolean setShapeVolume(float percent) {
        return applyShapeVolume(percent);
    }

    @Override
    public boolean setTextVolume(float percent) {
        return applyTextVolume(percent);
    }

    @Override
    public boolean setTouchVolume(float percent) {
        return applyTouchVolume(percent);
    }

    @Override
    public boolean releaseEffect(int soundType) {
        return releaseEffectSound(soundType);
    }

    @Override
    public boolean releaseHover() {
        return releaseHoverEffect();
    }

    @Override
    public boolean releaseSelect() {
        return releaseSelectEffect();
    }

    @Override
    public boolean releaseShape() {
        return releaseShapeEffect();
    }

    @Override
    public boolean releaseText() {
        return releaseTextEffect();
    }

    @Override
    public boolean releaseTouch() {
        return releaseTouchEffect();
    }

    public boolean releaseAllEffects(boolean bClose) {
        // The manager is released only when bClose is true; with false it is left untouched, while
        // the listed effects below are still stopped.
        if (this.effectManager != null && bClose) {
            this.effectManager.release();
        }
        // Stops the five down effects, penMoveEffect and the hover, select, shape and touch
        // effects; base and up effects are not stopped here.
        if (this.penDownEffect != null)
            this.penDownEffect.stop();
        if (this.eraserDownEffect != null)
            this.eraserDownEffect.stop();
        if (this.brushDownEffect != null)
            this.brushDownEffect.stop();
        if (this.fillDownEffect != null)
            this.fillDownEffect.stop();
        if (this.lassoDownEffect != null)
            this.lassoDownEffect.stop();
        if (this.penMoveEffect != null)
            this.penMoveEffect.stop();
        if (this.hoverEffect != null)
            this.hoverEffect.stop();
        if (this.selectEffect != null)
            this.selectEffect.stop();
        if (this.shapeEffect != null)
            this.shapeEffect.stop();
        if (this.touchEffect != null)
            this.touchEffect.stop();
        return true;
    }

    /**
     * Calls setVolume(false, percent, 1.0F) on the base effect picked by type. Type 8 shares the
     * eraser branch with type 1, and type 4 has an empty branch. Types 3, 5 and any other
     * unmatched value change nothing and still return true.
     */
    public boolean applyInitialVolume(int soundType, float percent) {
        if (soundType == 0) {
            if (this.penEffect != null)
                this.penEffect.setVolume(false, percent, 1.0F);
        } else if ((soundType == 1) || (soundType == 8)) {
            if (this.eraserEffect != null)
                this.eraserEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 2) {
            if (this.brushEffect != null)
                this.brushEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 4) {
        } else if (soundType == 6) {
            if (this.fillEffect != null)
                this.fillEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 7 && this.lassoEffect != null)
            this.lassoEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    /**
     * Uses the same type dispatch as applyInitialVolume but on the down effects, passes true as
     * setVolume's first argument, and here type 4 reaches penMoveEffect. For example,
     * playEffectSound(8, 0.5F) takes the 1-or-8 branch, calls eraserDownEffect.setVolume(true,
     * 0.5F, 1.0F) if that field is set, then returns true.
     */
    public boolean playEffectSound(int soundType, float percent) {
        if (soundType == 0) {
            if (this.penDownEffect != null)
                this.penDownEffect.setVolume(true, percent, 1.0F);
        } else if ((soundType == 1) || (soundType == 8)) {
            if (this.eraserDownEffect != null)
                this.eraserDownEffect.setVolume(true, percent, 1.0F);
        } else if (soundType == 2) {
            if (this.brushDownEffect != null)
                this.brushDownEffect.setVolume(true, percent, 1.0F);
        } else if (soundType == 4) {
            if (this.penMoveEffect != null)
                this.penMoveEffect.setVolume(true, percent, 1.0F);
        } else if (soundType == 6) {
            if (this.fillDownEffect != null)
                this.fillDownEffect.setVolume(true, percent, 1.0F);
        } else if (soundType == 7 && this.lassoDownEffect != null)
            this.lassoDownEffect.setVolume(true, percent, 1.0F);
        return true;
    }

    /**
     * Mirrors applyInitialVolume on the up effects: type 4 again hits an empty branch, and
     * unmatched types do nothing.
     */
    public boolean applyEffectLevel(int soundType, float percent) {
        if (soundType == 0) {
            if (this.penUpEffect != null)
                this.penUpEffect.setVolume(false, percent, 1.0F);
        } else if ((soundType == 1) || (soundType == 8)) {
            if (this.eraserUpEffect != null)
                this.eraserUpEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 2) {
            if (this.brushUpEffect != null)
                this.brushUpEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 4) {
        } else if (soundType == 6) {
            if (this.fillUpEffect != null)
                this.fillUpEffect.setVolume(false, percent, 1.0F);
        } else if (soundType == 7 && this.lassoUpEffect != null)
            this.lassoUpEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    /**
     * Each named volume setter calls setVolume(false, percent, 1.0F) on one effect and returns
     * true even when that effect is null; percent is passed through unscaled.
     */
    public boolean applyHoverVolume(float percent) {
        if (this.hoverEffect != null)
            this.hoverEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    public boolean applySelectVolume(float percent) {
        if (this.selectEffect != null)
            this.selectEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    public boolean applyShapeVolume(float percent) {
        if (this.shapeEffect != null)
            this.shapeEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    public boolean applyTextVolume(float percent) {
        if (this.textEffect != null)
            this.textEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    public boolean applyTouchVolume(float percent) {
        if (this.touchEffect != null)
            this.touchEffect.setVolume(false, percent, 1.0F);
        return true;
    }

    /**
     * Stops the down effect picked by the same dispatch as playEffectSound, including
     * penMoveEffect for type 4, so one soundType reaches the same field in both methods.
     */
    public boolean releaseEffectSound(int soundType) {
        if (soundType == 0) {
            if (this.penDownEffect != null)
                this.penDownEffect.stop();
        } else if ((soundType == 1) || (soundType == 8)) {
            if (this.eraserDownEffect != null)
                this.eraserDownEffect.stop();
        } else if (soundType == 2) {
            if (this.brushDownEffect != null)
                this.brushDownEffect.stop();
        } else if (soundType == 4) {
            if (this.penMoveEffect != null)
                this.penMoveEffect.stop();
        } else if (soundType == 6) {
            if (this.fillDownEffect != null)
                this.fillDownEffect.stop();
        } else if (soundType == 7 && this.lassoDownEffect != null)
            this.lassoDownEffect.stop();
        return true;
    }

    /**
     * Each named release stops one effect if it is set; textEffect is reached only through
     * releaseTextEffect, since releaseAllEffects skips it.
     */
    public boolean releaseHoverEffect() {
        if (this.hoverEffect != null)
            this.hoverEffect.stop();
        return true;
    }

    public boolean releaseSelectEffect() {
        if (this.selectEffect != null)
            this.selectEffect.stop();
        return true;
    }

    public boolean releaseShapeEffect() {
        if (this.shapeEffect != null)
            this.shapeEffect.stop();
        return true;
    }

    public boolean releaseTextEffect() {
        if (this.textEffect != null)
            this.textEffect.stop();
        return true;
    }

    public boolean releaseTouchEffect() {
        if (this.touchEffect != null)
            this.touchEffect.stop();
        return true;
    }
}
