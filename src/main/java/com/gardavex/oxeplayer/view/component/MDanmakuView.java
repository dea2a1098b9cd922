// Placeholder: issue 7 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import org.json.JSONArray;

public class MDanmakuView extends FrameLayout implements IControlComponent {
    public MDanmakuView(Context context) {
        super(context);
    }

    public boolean isViewReady() {
        return false;
    }

    public void seekTo(long time) {
    }

    public void setMaximumLines(int lines, int height) {
    }

    public void setScrollSpeed(float factor) {
    }

    public void setTextSize(float scale) {
    }

    public void show() {
    }

    public void hide() {
    }

    public void removeAllLiveDanmakus() {
    }

    public void addDanmakuList(JSONArray list, int time) {
    }

    public void addDanmaku(int time, String text, String color, int size) {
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
