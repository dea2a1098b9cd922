package com.ox.player.exo;

/**
 * A control component that shows what a slide on GestureVideoController changes.
 */
public interface IGestureComponent extends IControlComponent {
    void onStartSlide();

    void onStopSlide();

    void onPositionChange(int slidePosition, int currentPosition, int duration);

    void onBrightnessChange(int percent);

    void onVolumeChange(int percent);
}
