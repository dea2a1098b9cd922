// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;

public class AdVideoView extends FrameLayout implements IControlComponent {
    public interface AdVideoListener {
        void onAdClick();
        void onSkipAd();
        void onComplete();
        void onBack();
        void detail();
        void onSkip();
        void onTimeClick();
    }

    public AdVideoView(Context context) {
        super(context);
    }

    public void showBack() {
    }

    public void setListener(AdVideoListener listener) {
    }

    public void play(String url, boolean showSkip, String type, int seconds) {
    }

    public void pause() {
    }

    public void start() {
    }

    public void release() {
    }

    public void skip() {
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
