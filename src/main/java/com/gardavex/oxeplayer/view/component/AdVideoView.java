/*
 * Plays a timed pre-roll ad as a player component, with its own countdown driven by a main-looper
 * Handler. play() adds the media behind the labels and calls start(), which posts mTick once a
 * second. Each tick lowers mSeconds and, at zero, calls end() and reports completion. pause() and
 * start() stop and resume both the tick and the ad video, guarded by mRunning. end() is the single
 * exit used by the tick, the skip button, skip() and release(). Its mEnded flag lets the cleanup
 * run once, and the skip paths report only when they were the ones to end the ad.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.widget.SmartImageView;

/**
 * The pre-roll ad (config "vad"): a video, or an image for any other type, shown for a number of
 * seconds counted down in the corner. Its taps go to the listener: the ad itself, the skip button
 * (when shown), the back button (when shown), the detail button and the countdown. When the count
 * reaches 0 the ad is complete; skip() ends it early. An ad that has ended or been released stays
 * ended.
 */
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

    private AdVideoListener mListener;
    private ExoVideoView mVideo;
    private final TextView mTime, mSkip, mDetail;
    private final ImageView mBack;
    /**
     * Bound to the main looper, so ticks run on the UI thread and can change the views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The seconds still to show; play() sets it to at least 1.
     */
    private int mSeconds;
    /**
     * mRunning is true while a tick is posted. mEnded stops start() from restarting an ad after
     * end().
     */
    private boolean mRunning, mEnded;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The count is lowered before it is tested. With 3 seconds, the label shows 2 after
            // one second and 1 after two, and completion fires at the third.
            mSeconds--;
            if (mSeconds <= 0) {
                // end() runs before the listener is told, so a skip() called from inside
                // onComplete finds the ad already ended and reports nothing.
                end();
                if (mListener != null) mListener.onComplete();
            } else {
                mTime.setText(mSeconds + "秒");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public AdVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setOnClickListener(v -> {
            if (mListener != null) mListener.onAdClick();
        });
        // Both top labels share the end gravity. The extra 56 dp end margin puts the skip label to
        // the left of the countdown instead of over it.
        mTime = label("", Gravity.TOP | Gravity.END, 0);
        mTime.setOnClickListener(v -> {
            if (mListener != null) mListener.onTimeClick();
        });
        mSkip = label("跳过", Gravity.TOP | Gravity.END, 56);
        mSkip.setOnClickListener(v -> {
            // The skip button reports onSkipAd, while the public skip() reports onSkip. Each
            // reports only if that call ended the ad.
            if (end() && mListener != null) mListener.onSkipAd();
        });
        mDetail = label("了解详情", Gravity.BOTTOM | Gravity.END, 0);
        mDetail.setOnClickListener(v -> {
            if (mListener != null) mListener.detail();
        });
        mBack = new ImageView(context);
        mBack.setImageResource(R.drawable.dkplayer_ic_back);
        mBack.setScaleType(ImageView.ScaleType.CENTER);
        mBack.setVisibility(GONE);
        mBack.setOnClickListener(v -> {
            if (mListener != null) mListener.onBack();
        });
        // The back button is 40 dp square in the top start corner, clear of the top-end labels,
        // and stays hidden until showBack().
        int size = PlayerUtils.dp2px(context, 40);
        addView(mBack, new LayoutParams(size, size, Gravity.TOP | Gravity.START));
    }

    /**
     * Adds a white text label on a translucent black backing at the given corner. endMarginDp is
     * added to the 6 dp margin on the end side only.
     */
    private TextView label(String text, int gravity, int endMarginDp) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(13);
        label.setBackgroundColor(0x99000000);
        int padding = PlayerUtils.dp2px(getContext(), 6);
        label.setPadding(padding * 2, padding, padding * 2, padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(padding, padding, padding + PlayerUtils.dp2px(getContext(), endMarginDp), padding);
        addView(label, params);
        return label;
    }

    public void showBack() {
        mBack.setVisibility(VISIBLE);
    }

    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }

    /** Shows the ad at url ("video" plays it, looping, any other type shows it as an image) for seconds. */
    public void play(String url, boolean showSkip, String type, int seconds) {
        bringToFront(); // over the controller's own views, its back button among them
        if ("video".equals(type)) {
            mVideo = new ExoVideoView(getContext());
            mVideo.setLooping(true);
            mVideo.setUrl(url);
            // Index 0 puts the media below the labels and the back button, so they stay visible
            // and clickable.
            addView(mVideo, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mVideo.start();
        } else {
            SmartImageView image = new SmartImageView(getContext(), null);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageUrl(url);
            addView(image, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mSkip.setVisibility(showSkip ? VISIBLE : GONE);
        // A count of 0 or less becomes 1, so every played ad shows for at least one tick before it
        // completes.
        mSeconds = Math.max(1, seconds);
        mTime.setText(mSeconds + "秒");
        // Clearing mEnded lets an ad that was released or skipped be played again; otherwise
        // start() would return at once.
        mEnded = false;
        start();
    }

    public void pause() {
        if (!mRunning) return;
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        if (mVideo != null) mVideo.pause();
    }

    public void start() {
        // Returns early while a tick is already posted, so repeated calls never schedule two
        // countdowns. The first tick comes a full second after starting.
        if (mRunning || mEnded || mSeconds <= 0) return;
        mRunning = true;
        mHandler.postDelayed(mTick, 1000);
        if (mVideo != null) mVideo.resume();
    }

    public void release() {
        end();
    }

    public void skip() {
        if (end() && mListener != null) mListener.onSkip();
    }

    /** Stops the count and the video; false when the ad had already ended. */
    private boolean end() {
        // Returning false here is what keeps the skip paths silent when the ad had already
        // completed or been released.
        if (mEnded) return false;
        mEnded = true;
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        // The video is released, not paused, so a later start() cannot bring it back; only a new
        // play() builds another.
        if (mVideo != null) mVideo.release();
        return true;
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
