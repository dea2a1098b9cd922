// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import org.json.JSONArray;
import org.json.JSONObject;

public class LiveControlView extends FrameLayout implements IControlComponent {
    public interface OnActionListener {
        void onClick(JSONObject object);
    }

    public LiveControlView(Context context) {
        super(context);
    }

    public void setStyles(JSONArray styles) {
    }

    public void showBack(boolean show) {
    }

    public void setFullStyle(JSONObject style) {
    }

    public void setPlayStyle(JSONObject style) {
    }

    public void setStartStyle(String icon) {
    }

    public void setOnActionListener(OnActionListener listener) {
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
