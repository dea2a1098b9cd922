/*
 * Drives a DLNA cast session through the shared OxDlnaManager and shows its state on a panel
 * placed over the player. Each button sends a named command to the manager, and the replies arrive
 * through onResult. onResult updates the play label and the state line and forwards a JSON event.
 * Replies to the polling "progress" command only move the seek bar and the time. While the panel
 * is visible, a runnable asks for progress once a second. Local playback that starts in that time
 * is paused, so only the renderer plays.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONException;
import org.json.JSONObject;

import uts.sdk.modules.lizhaoCastScreen.CastScreenNative;

/**
 * The cast control panel laid over the player while casting: the item's title, the renderer's state
 * and position (asked each second), play/pause, seek, stop and back to local playback. Each
 * command's outcome goes to the action listener with code 21 and its "action".
 */
public class DlnaControlView extends FrameLayout implements IControlComponent, OxDlnaManager.CastListener {
    /**
     * dlnaShow() registers this view as the manager's cast listener.
     */
    private final OxDlnaManager mManager = OxDlnaManager.getInstance();
    private final TextView mTitle, mState, mTime;
    private final Button mPlay;
    private final SeekBar mSeekBar;
    private ControlWrapper mControlWrapper;
    private OnActionListener mListener;
    private VideoInfoModel mBean;
    /**
     * mPaused mirrors the renderer as last reported and picks the play button's command. mDragging
     * stops progress replies from moving the thumb while the user drags it.
     */
    private boolean mPaused, mDragging;

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            // Polling ends once the panel is hidden, for example by the exit button, because the
            // runnable then does not post itself again. dlnaShow() restarts it.
            if (getVisibility() != VISIBLE) return;
            mManager.control("progress", 0);
            postDelayed(this, 1000);
        }
    };

    public DlnaControlView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_dlna_control_view, this, true);
        setBackgroundColor(0xE6000000);
        // Taps stay here instead of toggling the controller behind
        setClickable(true);
        setVisibility(GONE);
        mTitle = findViewById(R.id.dlna_title);
        mState = findViewById(R.id.dlna_state);
        mTime = findViewById(R.id.dlna_time);
        mPlay = findViewById(R.id.dlna_play);
        mSeekBar = findViewById(R.id.dlna_seekBar);
        // The command follows the last known renderer state. Before any reply, mPaused is false,
        // so the first tap sends pause.
        mPlay.setOnClickListener(v -> mManager.control(mPaused ? "play" : "pause", 0));
        findViewById(R.id.dlna_stop).setOnClickListener(v -> stop());
        findViewById(R.id.dlna_exit).setOnClickListener(v -> {
            // Hiding the panel also lets local playback run again, since onPlayStateChanged pauses
            // it only while the panel is visible.
            mManager.control("exit", 0);
            setVisibility(GONE);
            if (mControlWrapper != null) {
                mControlWrapper.start();
                mControlWrapper.show();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // A seek is sent only when the finger lifts. It carries the bar's value, which
                // showProgress sets from the renderer's own currentTime and duration, truncated to
                // an int.
                mManager.control("seek", seekBar.getProgress());
            }
        });
    }

    public void setVideoBean(VideoInfoModel bean) {
        mBean = bean;
        mTitle.setText(bean.getTitle());
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    /** Shows the panel and casts the current item to the chosen renderer. */
    public void dlnaShow() {
        mManager.setCastListener(this);
        setVisibility(VISIBLE);
        bringToFront();
        mState.setText("正在投屏…");
        mManager.cast();
        // Removing the runnable before posting it keeps a repeated dlnaShow() from running two
        // polling loops.
        removeCallbacks(mProgress);
        postDelayed(mProgress, 1000);
    }

    /** Stops the renderer; the panel stays, and play starts the item again. */
    public void stop() {
        mManager.control("stop", 0);
    }

    @Override
    public void onResult(String action, boolean ok, String result) {
        if (action.equals("progress")) {
            if (ok && !mDragging) showProgress(result);
            return;
        }
        // The device name is read for every reply other than progress, and is an empty string when
        // no device is selected.
        String device = mManager.getCurDevice() == null ? "" : mManager.getCurDevice().getName();
        if (ok) {
            // Any successful command other than seek sets the paused state. Cast and play mean
            // playing; pause, stop, exit or anything else mean paused, so after a stop the button
            // offers play.
            if (!action.equals("seek")) mPaused = !action.equals("cast") && !action.equals("play");
            mPlay.setText(mPaused ? "播放" : "暂停");
            // The state line reads stopped after stop, paused when paused, and casting otherwise,
            // followed by the device name.
            mState.setText((action.equals("stop") ? "已停止：" : mPaused ? "已暂停：" : "投屏中：") + device);
        } else {
            mState.setText("投屏失败：" + result);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("text", "投屏事件");
            json.put("code", 21);
            json.put("action", action);
            json.put("success", ok);
            json.put("device", device);
            if (mBean != null) {
                json.put("vid", mBean.getVid());
                json.put("uid", mBean.getUid());
                json.put("url", mBean.getUrl());
            }
            // A successful seek reply is parsed again for currentTime. If the result is not JSON,
            // the exception skips the rest of this block, and the listener hears nothing of that
            // seek.
            if (action.equals("seek") && ok) json.put("position", new JSONObject(result).optDouble("currentTime"));
            if (!ok) json.put("message", result);
            if (mListener != null) {
                mListener.onClick(json);
            }
        } catch (JSONException e) {
        }
    }

    private void showProgress(String result) {
        try {
            JSONObject json = new JSONObject(result);
            double position = json.optDouble("currentTime", 0), duration = json.optDouble("duration", 0);
            // Both values are truncated for the seek bar, so a duration of 90.7 gives a max of 90.
            // Missing fields read as 0.
            mSeekBar.setMax((int) duration);
            mSeekBar.setProgress((int) position);
            mTime.setText(CastScreenNative.INSTANCE.formatTime(position) + "/" + CastScreenNative.INSTANCE.formatTime(duration));
        } catch (JSONException e) {
        }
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

    /** While casting, local playback that starts (a new item) is paused again. */
    @Override
    public void onPlayStateChanged(int playState) {
        // Only PLAYING is handled, and only while the panel shows, so local playback is halted
        // again whenever it starts during a cast.
        if (getVisibility() == VISIBLE && playState == ExoVideoView.STATE_PLAYING && mControlWrapper != null) {
            mControlWrapper.pause();
        }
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
