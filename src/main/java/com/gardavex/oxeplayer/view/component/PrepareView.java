/*
 * A full-size overlay that stacks three images in the order they are added: a centre-cropped
 * backdrop, a fit-centred cover and a 56 dp play button in the middle. The controller feeds it
 * play states. Idle or aborted brings it back to the front with its button, preparing hides only
 * the button, and every other state hides the whole view. Every start, from the button or from the
 * optional whole-view tap, goes through the ControlWrapper given in attach.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardavex.oxeplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.widget.SmartImageView;

/**
 * What covers the player before it plays: the background holder image (at its alpha), the item's
 * cover over it, and the start button. It shows while the player is idle and goes once playing
 * begins; with click-start, a tap anywhere on it starts playing.
 */
public class PrepareView extends FrameLayout implements IControlComponent {
    /**
     * Called with (false, null) each time the view returns in the idle or aborted state.
     */
    public interface OnVisibilityChanged {
        void onClick(boolean isVisible, Animation anim);
    }

    private ControlWrapper mControlWrapper;
    /**
     * Children draw in the order they are added, so the start button is above the cover, which is
     * above the holder.
     */
    private final SmartImageView mHolder, mCover, mStart;
    private OnVisibilityChanged mOnVisibilityChanged;

    public PrepareView(Context context) {
        super(context);
        mHolder = new SmartImageView(context, null);
        mHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCover = new SmartImageView(context, null);
        mCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mStart = new SmartImageView(context, null);
        mStart.setScaleType(ImageView.ScaleType.CENTER);
        mStart.setImageResource(R.drawable.dkplayer_ic_play);
        mStart.setOnClickListener(v -> start());
        // 56 dp converted by the display density, e.g. 56 × 3.0 = 168 px on a density-3 screen.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(mStart, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setBackgroundHolder(String holder, String cover, float alpha) {
        mHolder.setImageUrl(holder);
        // The alpha is set only on the holder; the cover above it is not touched here.
        mHolder.setAlpha(alpha);
        mCover.setImageUrl(cover);
    }

    public void setClickStart() {
        // Makes the whole overlay a tap target; the start button keeps its own listener, which
        // calls the same start().
        setOnClickListener(v -> start());
    }

    public void setStartStyle(String icon) {
        mStart.setImageUrl(icon);
    }

    public void setOnVisibilityChanged(OnVisibilityChanged listener) {
        mOnVisibilityChanged = listener;
    }

    private void start() {
        // The wrapper is null until attach, so a tap before that does nothing.
        if (mControlWrapper != null) mControlWrapper.start();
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

    /** Idle or aborted: the cover with its start button, and the bars under it hidden. */
    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case ExoVideoView.STATE_IDLE:
            case ExoVideoView.STATE_START_ABORT:
                setVisibility(VISIBLE);
                mStart.setVisibility(VISIBLE);
                // Raises the overlay above its siblings in the parent, so the cover is drawn over
                // the other components.
                bringToFront();
                if (mOnVisibilityChanged != null) mOnVisibilityChanged.onClick(false, null);
                break;
            case ExoVideoView.STATE_PREPARING:
                // While preparing, the cover stays visible and only the button goes.
                mStart.setVisibility(GONE);
                break;
            default:
                // Every state other than idle, aborted and preparing hides the whole overlay.
                setVisibility(GONE);
                break;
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
