// Placeholder: issue 8 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.player.VideoInfoModel;

public class DlnaControlView extends FrameLayout implements IControlComponent {
    public DlnaControlView(Context context) {
        super(context);
    }

    public void setVideoBean(VideoInfoModel bean) {
    }

    public void setOnActionListener(OnActionListener listener) {
    }

    public void dlnaShow() {
    }

    public void stop() {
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
