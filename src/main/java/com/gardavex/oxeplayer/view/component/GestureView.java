// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IGestureComponent;

public class GestureView extends FrameLayout implements IGestureComponent {
    public GestureView(Context context) {
        super(context);
    }

    public void onStartSlide() {
    }

    public void onStopSlide() {
    }

    public void onPositionChange(int slidePosition, int currentPosition, int duration) {
    }

    public void onBrightnessChange(int percent) {
    }

    public void onVolumeChange(int percent) {
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
