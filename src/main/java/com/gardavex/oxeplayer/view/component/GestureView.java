/*
 * Gives feedback for slide gestures on the player. As a gesture component it receives start, stop
 * and value callbacks, and it shows a single box centered over the player. A seek shows text only,
 * with the bar hidden, while brightness and volume show the bar and a percent. Starting a slide
 * first hides the controller's own views. The box is hidden again when the slide stops or when
 * playback goes idle, fails or completes.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IGestureComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;

/**
 * The box in the middle of the player that shows what a slide changes: the position it seeks to,
 * the brightness or the volume, with a bar for the last two. It shows while the finger slides.
 */
public class GestureView extends FrameLayout implements IGestureComponent {
    private ControlWrapper mControlWrapper;
    /**
     * The box, not the frame, is what gets shown and hidden; the frame stays as it is and only
     * centers the box.
     */
    private final LinearLayout mBox;
    private final TextView mText;
    private final ProgressBar mBar;

    public GestureView(Context context) {
        super(context);
        mBox = new LinearLayout(context);
        mBox.setOrientation(LinearLayout.VERTICAL);
        mBox.setGravity(Gravity.CENTER);
        mBox.setBackgroundColor(0x99000000);
        int padding = PlayerUtils.dp2px(context, 12);
        mBox.setPadding(padding, padding, padding, padding);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(14);
        mBox.addView(mText);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 lets the percent values go straight into setProgress; for example, 40 fills
        // two fifths of the bar.
        mBar.setMax(100);
        mBox.addView(mBar, new LinearLayout.LayoutParams(PlayerUtils.dp2px(context, 100), LinearLayout.LayoutParams.WRAP_CONTENT));
        mBox.setVisibility(GONE);
        addView(mBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onStartSlide() {
        if (mControlWrapper != null) mControlWrapper.hide();
        mBox.setVisibility(VISIBLE);
    }

    @Override
    public void onStopSlide() {
        mBox.setVisibility(GONE);
    }

    @Override
    public void onPositionChange(int slidePosition, int currentPosition, int duration) {
        mBar.setVisibility(GONE);
        // Forward is chosen when the target is at or after the current position, so a slide that
        // returns to its start still reads as forward.
        mText.setText((slidePosition >= currentPosition ? "快进 " : "快退 ")
                + PlayerUtils.stringForTime(slidePosition) + "/" + PlayerUtils.stringForTime(duration));
    }

    @Override
    public void onBrightnessChange(int percent) {
        show("亮度 ", percent);
    }

    @Override
    public void onVolumeChange(int percent) {
        show("音量 ", percent);
    }

    /**
     * Used for both brightness and volume. The bar is made visible again here because a seek hides
     * it.
     */
    private void show(String what, int percent) {
        mBar.setVisibility(VISIBLE);
        mBar.setProgress(percent);
        mText.setText(what + percent + "%");
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    /** Idle, error and completion end any slide in progress. */
    @Override
    public void onPlayStateChanged(int playState) {
        if (playState == ExoVideoView.STATE_IDLE || playState == ExoVideoView.STATE_ERROR
                || playState == ExoVideoView.STATE_PLAYBACK_COMPLETED) mBox.setVisibility(GONE);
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
