/*
 * Declares volume, play and stop operations for sound effects, some picked by an int soundType and
 * others by a fixed name such as hover or touch.
 */
package com.samsung.spen.sound;

import com.samsung.spensdk.applistener.CustomSoundEffectSettingListener;

public interface SoundEffectController {

    void setCustomSoundEffectListener(CustomSoundEffectSettingListener listener);

    boolean releaseAll(boolean bClose);

    /**
     * The interface fixes no valid range for either soundType or percent.
     */
    boolean setInitialVolume(int soundType, float percent);

    boolean playEffect(int soundType, float percent);

    boolean setEffectLevel(int soundType, float percent);

    boolean setHoverVolume(float percent);

    boolean setSelectVolume(float percent);

    boolean setShapeVolume(float percent);

    boolean setTextVolume(float percent);

    boolean setTouchVolume(float percent);

    boolean releaseEffect(int soundType);

    boolean releaseHover();

    boolean releaseSelect();

    boolean releaseShape();

    boolean releaseText();

    boolean releaseTouch();
}
