package com.ox.player.exo;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view laid over the video by a controller; it hears the player's states and the progress.
 */
public interface IControlComponent {
    void attach(ControlWrapper controlWrapper);

    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    void onPlayStateChanged(int playState);

    void onPlayerStateChanged(int playerState);

    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}
