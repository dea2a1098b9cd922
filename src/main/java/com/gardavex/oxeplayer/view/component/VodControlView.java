/*
 * Video-on-demand control overlay: a bottom bar with play/pause, fullscreen toggle, seek bar and
 * time labels, a thin progress bar shown while that bar is hidden, and a preview box with a player
 * screenshot while the user drags in fullscreen. A ControlWrapper passed to attach drives it
 * through the IControlComponent callbacks, so attach must come before any state, progress or touch
 * callback, since they all use mControlWrapper. Periodic setProgress calls map the playback
 * position onto both bars. A drag raises mIsDragging to freeze those updates until release, then
 * seeks and notifies OnProgressSeekListener. setProgressStyle restyles the seek bar and loads its
 * thumb asynchronously.
 */
package com.gardavex.oxeplayer.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.util.DisplayUtils;
import com.gardavex.oxeplayer.util.HttpTask;
import com.gardavex.oxeplayer.util.UZUtility;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.widget.SmartImageView;
import com.ox.widget.VodSeekBar;

import java.io.InputStream;

import org.json.JSONObject;

public class VodControlView extends FrameLayout implements IControlComponent, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    protected ControlWrapper mControlWrapper;

    private boolean mIsDragging;
    /**
     * When true, the thin bottom bar and the full bottom container are shown one at a time: the
     * thin bar appears only while the controls are hidden.
     */
    public boolean mIsShowBottomProgress = true;

    public int mCurIndex;

    protected SmartImageView mFullScreen;

    private RelativeLayout mBottomContainer;
    protected VodSeekBar mVideoProgress;
    private TextView mTotalTime, mCurrTime;
    protected SmartImageView mPlayButton;
    private RelativeLayout rl_snapshot;
    private TextView tv_snapshot_p;
    private TextView tv_snapshot_d;
    public ImageView iv_snapshot;
    private ProgressBar mBottomProgress;

    /**
     * Read by onClick to choose between the two ControlWrapper fullscreen toggles.
     */
    protected boolean forceDeviceOrientation;
    private OnProgressSeekListener onProgressSeekListener;

    /**
     * Overwritten in the constructor; this is the horizontal travel range, in pixels, for the
     * snapshot preview box.
     */
    private int screenH = 1000;
    private boolean showSnapshot = true;

    /**
     * Bound to the main looper so the HTTP thumb callback can hand its bitmap back to the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public VodControlView(Context context) {
        this(context, null);
    }

    public VodControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starts hidden; STATE_PLAYING in onPlayStateChanged is the only place that makes it
        // visible again.
        setVisibility(GONE);
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);
        mBottomContainer = findViewById(R.id.bottom_container);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mTotalTime = findViewById(R.id.total_time);
        mCurrTime = findViewById(R.id.curr_time);
        mPlayButton = findViewById(R.id.iv_play);
        rl_snapshot = findViewById(R.id.rl_snapshot);
        tv_snapshot_p = findViewById(R.id.tv_snapshot_p);
        tv_snapshot_d = findViewById(R.id.tv_snapshot_d);
        iv_snapshot = findViewById(R.id.iv_snapshot);
        mPlayButton.setOnClickListener(this);
        mBottomProgress = findViewById(R.id.bottom_progress);

        // Screen height minus 180dp in pixels; e.g. a 1080px height at density 3 gives 1080 - 540
        // = 540.
        screenH = DisplayUtils.getScreenHeight(getContext()) - UZUtility.dipToPix(getContext(), 180.0F);
    }

    protected int getLayoutId() {
        return R.layout.layout_vod_control_view;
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
        // The thin bar is the inverse of the container: it is hidden when controls show and fades
        // in over 300ms when they hide. With mIsShowBottomProgress false its visibility is left
        // untouched.
        if (isVisible) {
            mBottomContainer.setVisibility(View.VISIBLE);
            if (anim != null) {
                mBottomContainer.startAnimation(anim);
            }
            if (mIsShowBottomProgress) {
                mBottomProgress.setVisibility(View.GONE);
            }
        } else {
            mBottomContainer.setVisibility(View.GONE);
            if (anim != null) {
                mBottomContainer.startAnimation(anim);
            }
            if (mIsShowBottomProgress) {
                mBottomProgress.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(300);
                mBottomProgress.startAnimation(animation);
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case ExoVideoView.STATE_ERROR:
            case ExoVideoView.STATE_PREPARING:
            case ExoVideoView.STATE_PREPARED:
            case ExoVideoView.STATE_START_ABORT:
                setVisibility(GONE);
                break;
            case ExoVideoView.STATE_IDLE:
            case ExoVideoView.STATE_PLAYBACK_COMPLETED:
                mBottomProgress.setProgress(0);
                mBottomProgress.setSecondaryProgress(0);
                mVideoProgress.setProgress(0);
                mVideoProgress.setSecondaryProgress(0);
                break;
            // Buttons are marked selected while playing, so the selector shows the pause state.
            // The visible part (container or thin bar) is chosen from whether the controls are
            // currently showing, and progress polling is restarted.
            case ExoVideoView.STATE_PLAYING:
                mPlayButton.setSelected(true);
                if (mIsShowBottomProgress) {
                    if (mControlWrapper.isShowing()) {
                        mBottomProgress.setVisibility(View.GONE);
                        mBottomContainer.setVisibility(View.VISIBLE);
                    } else {
                        mBottomContainer.setVisibility(View.GONE);
                        mBottomProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBottomContainer.setVisibility(View.GONE);
                }
                setVisibility(VISIBLE);
                mControlWrapper.startProgress();
                break;
            // Buffering can happen while paused, so the button mirrors the real playing flag
            // instead of forcing selected.
            case ExoVideoView.STATE_BUFFERING:
            case ExoVideoView.STATE_BUFFERED:
                mPlayButton.setSelected(mControlWrapper.isPlaying());
                break;
            case ExoVideoView.STATE_PAUSED:
                mPlayButton.setSelected(false);
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            case ExoVideoView.PLAYER_NORMAL:
                mFullScreen.setSelected(false);
                break;
            case ExoVideoView.PLAYER_FULL_SCREEN:
                mFullScreen.setSelected(true);
                break;
        }
        // On devices with a display cutout, the bars are padded by the cutout height on the side
        // where the notch lies: none in portrait, left in landscape, right in reverse landscape.
        // Other requested orientations keep the previous padding.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mBottomContainer.setPadding(0, 0, 0, 0);
                mBottomProgress.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mBottomContainer.setPadding(cutoutHeight, 0, 0, 0);
                mBottomProgress.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mBottomContainer.setPadding(0, 0, cutoutHeight, 0);
                mBottomProgress.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void setProgress(int duration, int position) {
        // Skipping updates during a drag keeps the poller from pulling the thumb away from the
        // user's finger.
        if (mIsDragging) {
            return;
        }

        if (mVideoProgress != null) {
            if (duration > 0) {
                mVideoProgress.setEnabled(true);
                // Double arithmetic avoids integer division truncating to zero; e.g. position
                // 30000 of duration 120000 with max 1000 gives 0.25 * 1000 = 250. The thin bar
                // receives the same value, so both bars share one scale.
                int pos = (int) (position * 1.0 / duration * mVideoProgress.getMax());
                mVideoProgress.setProgress(pos);
                mBottomProgress.setProgress(pos);
            } else {
                mVideoProgress.setEnabled(false);
            }
            int percent = mControlWrapper.getBufferedPercentage();
            // Near-complete buffering is snapped to full so the buffer track does not stall just
            // short of the end.
            if (percent >= 95) {
                mVideoProgress.setSecondaryProgress(mVideoProgress.getMax());
                mBottomProgress.setSecondaryProgress(mBottomProgress.getMax());
            } else {
                // percent * 10 turns a 0–100 percentage into a 0–1000 scale; e.g. 40% buffered
                // gives 400.
                mVideoProgress.setSecondaryProgress(percent * 10);
                mBottomProgress.setSecondaryProgress(percent * 10);
            }
        }

        if (mTotalTime != null) {
            mTotalTime.setText(PlayerUtils.stringForTime(duration));
        }
        if (mCurrTime != null) {
            mCurrTime.setText(PlayerUtils.stringForTime(position));
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // A locked player hides the bottom container the same way hiding the controls does, but
        // without animation.
        onVisibilityChanged(!isLocked, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fullscreen) {
            toggleFullScreen(forceDeviceOrientation);
        } else if (id == R.id.iv_play) {
            mControlWrapper.togglePlay();
        }
    }

    public void toggleFullScreen(boolean forceDeviceOrientation) {
        if (forceDeviceOrientation) {
            Activity activity = PlayerUtils.scanForActivity(getContext());
            mControlWrapper.toggleFullScreen(activity);
        } else {
            mControlWrapper.toggleFullScreen();
        }
    }

    public void setIsDrag(boolean isDrag) {
        mVideoProgress.setDrag(isDrag);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling and auto-hide are both stopped so the controls neither jump nor fade out
        // mid-drag.
        mIsDragging = true;
        mControlWrapper.stopProgress();
        mControlWrapper.stopFadeOut();
        if (mControlWrapper.isFullScreen() && showSnapshot) {
            rl_snapshot.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        long duration = mControlWrapper.getDuration();
        // Long arithmetic keeps duration * progress from overflowing int; e.g. duration 600000 and
        // progress 250 with max 1000 give 150000. The seek is sent before mIsDragging is cleared
        // and polling restarts, so the next poll reads the new position.
        long newPosition = (duration * seekBar.getProgress()) / mVideoProgress.getMax();
        mControlWrapper.seekTo((int) newPosition);
        mIsDragging = false;
        mControlWrapper.startProgress();
        mControlWrapper.startFadeOut();
        if (mControlWrapper.isFullScreen() && showSnapshot) {
            rl_snapshot.setVisibility(GONE);
        }
        if (onProgressSeekListener != null) {
            // The listener receives the computed seek position, not the raw seek bar progress.
            onProgressSeekListener.onChange(newPosition);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic updates from setProgress also land here; only user drags update the label
        // and preview.
        if (fromUser) {
            long duration = mControlWrapper.getDuration();
            long newPosition = (duration * progress) / mVideoProgress.getMax();
            if (mCurrTime != null)
                mCurrTime.setText(PlayerUtils.stringForTime((int) newPosition));

            if (mControlWrapper.isFullScreen() && showSnapshot) {
                rl_snapshot.setVisibility(VISIBLE);
                tv_snapshot_p.setText(PlayerUtils.stringForTime((int) newPosition));
                tv_snapshot_d.setText(PlayerUtils.stringForTime((int) duration));
                FrameLayout.LayoutParams layoutParams = (LayoutParams) rl_snapshot.getLayoutParams();
                // The preview slides across screenH pixels as progress runs from 0 to 1000, offset
                // by 200; e.g. screenH 540 at progress 500 gives 270 + 200 = 470.
                int margin = screenH * progress / 1000 + 200;
                layoutParams.leftMargin = margin;
                rl_snapshot.setLayoutParams(layoutParams);
                // A screenshot is taken on every user progress change; a null result leaves the
                // previous image in place.
                Bitmap bitmap = mControlWrapper.doScreenShot();
                if (bitmap != null) {
                    iv_snapshot.setImageBitmap(bitmap);
                }
            }
        }
    }

    public void setFullIcon(String url) {
        if (null != mFullScreen) {
            mFullScreen.setImageUrl(url);
        }
    }

    public void setPlayIcon(String url) {
        if (null != mPlayButton) {
            mPlayButton.setImageUrl(url);
        }
    }

    public void setCurUrl(String url) {
    }

    /**
     * Missing keys fall back to the defaults below, and Color.parseColor throws
     * IllegalArgumentException for a value it cannot parse, so a malformed color aborts the call
     * before the thumb is loaded.
     */
    public void setProgressStyle(JSONObject style) {
        if (mVideoProgress == null || style == null) return;

        String background = style.optString("background", "#cccccc");
        String progressColor = style.optString("progressColor", "#50CDD4");
        String bufferColor = style.optString("bufferColor", "#FFFFFF");
        String thumb = style.optString("progressThumb", "");

        mVideoProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(background)));
        mVideoProgress.setProgressTintList(ColorStateList.valueOf(Color.parseColor(progressColor)));
        mVideoProgress.setSecondaryProgressTintList(ColorStateList.valueOf(Color.parseColor(bufferColor)));

        // Thumbs starting with "http" are fetched with HttpTask, and any other value is handed to
        // Glide.
        if (thumb.startsWith("http")) {
            new HttpTask(thumb, new HttpTask.ICallback() {
                @Override
                public void getInputStream(InputStream in) {
                    // The view is only touched on the main thread, so decoding and setThumb run in
                    // a Runnable posted to mMainHandler. A null stream or an undecodable image
                    // leaves the current thumb in place.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (in != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                if (bitmap != null) {
                                    mVideoProgress.setThumb(new BitmapDrawable(bitmap));
                                }
                            }
                        }
                    });
                }
            }).execute();
        } else {
            Glide.with(getContext())
                    .load(thumb)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mVideoProgress.setThumb(resource);
                            // Returning true tells Glide the listener consumed the resource, so
                            // only setThumb applies it.
                            return true;
                        }
                    })
                    .preload();
        }

        // Runs right away, before either asynchronous thumb load completes, so it only redraws the
        // new tints.
        mVideoProgress.invalidate();
    }

    public void setShowSnapshot(boolean showSnapshot) {
        this.showSnapshot = showSnapshot;
    }

    public void setOnProgressSeekListener(OnProgressSeekListener onProgressSeekListener) {
        this.onProgressSeekListener = onProgressSeekListener;
    }

    /**
     * Callback fired once per finished seek-bar drag, with the target position in the same unit as
     * getDuration.
     */
    public interface OnProgressSeekListener {
        void onChange(long progress);
    }

}
