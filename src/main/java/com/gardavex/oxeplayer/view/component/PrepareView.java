// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;

public class PrepareView extends FrameLayout implements IControlComponent {
    public interface OnVisibilityChanged {
        void onClick(boolean isVisible, Animation anim);
    }

    public PrepareView(Context context) {
        super(context);
    }

    public void setBackgroundHolder(String holder, String cover, float alpha) {
    }

    public void setClickStart() {
    }

    public void setStartStyle(String icon) {
    }

    public void setOnVisibilityChanged(OnVisibilityChanged listener) {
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
