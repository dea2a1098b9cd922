/*
 * Subclasses supply the layout; each component's view is added at index 0, so one added later lies
 * under those added before it. Each component gets the shared ControlWrapper from setMediaPlayer
 * or, if added later, when it is added. The video view pushes states through setPlayState and
 * setPlayerState, which pass them to every component and then to the subclass hooks. show() and
 * hide() flip mShowing and hand one 300 ms fade to the components, and a posted runnable hides
 * again after mDefaultTimeout. Progress ticks run on this view's message queue while the player
 * plays.
 */
package com.ox.player.exo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the video: it holds the control components, hands them the player's states and
 * the progress each second, shows and hides them (hiding again after a while), and keeps the lock.
 */
public abstract class BaseVideoController extends FrameLayout {
    protected ControlWrapper mControlWrapper;
    protected Activity mActivity;
    private final List<IControlComponent> mComponents = new ArrayList<>();
    private boolean mShowing;
    private boolean mLocked;
    private boolean mProgressRunning;
    /**
     * Boxed so that null means the cutout has not been read yet.
     */
    private Boolean mHasCutout;
    private int mCutoutHeight;
    /**
     * Milliseconds before a shown controller hides itself.
     */
    protected int mDefaultTimeout = 4000;

    /**
     * Held in a field so removeCallbacks can remove this same instance.
     */
    private final Runnable mFadeOut = this::hide;

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            // Needs mControlWrapper; startProgress refuses to post this until the wrapper exists.
            int position = (int) mControlWrapper.getCurrentPosition();
            int duration = (int) mControlWrapper.getDuration();
            // Iterates a copy, so a component may add or remove components inside setProgress
            // without a ConcurrentModificationException.
            for (IControlComponent c : new ArrayList<>(mComponents)) c.setProgress(duration, position);
            setProgress(duration, position);
            if (mControlWrapper.isPlaying()) {
                // Lines the next tick up with the next whole second of position: at 12345 ms it
                // waits 655 ms, landing near 13000.
                postDelayed(this, 1000 - position % 1000);
            } else {
                // Clearing the flag lets a later startProgress post a new loop.
                mProgressRunning = false;
            }
        }
    };

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected abstract int getLayoutId();

    protected void initView() {
        // Runs from the superclass constructor, before subclass fields are initialised, so
        // getLayoutId must not depend on them; 0 means no layout.
        if (getLayoutId() != 0) LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        // stopFullScreen does nothing while this is null or finishing.
        mActivity = PlayerUtils.scanForActivity(getContext());
    }

    /** Called by the video view this controller is set on. */
    public void setMediaPlayer(ExoVideoView player) {
        mControlWrapper = new ControlWrapper(player, this);
        for (IControlComponent c : mComponents) c.attach(mControlWrapper);
    }

    public void addControlComponent(IControlComponent... components) {
        for (IControlComponent c : components) {
            if (c == null) continue;
            mComponents.add(c);
            // Components added before setMediaPlayer are attached there instead.
            if (mControlWrapper != null) c.attach(mControlWrapper);
            View view = c.getView();
            if (view != null) {
                // Removed from any earlier parent first, because addView throws if the view
                // already has one.
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                addView(view, 0);
            }
        }
    }

    public void removeAllControlComponent() {
        for (IControlComponent c : mComponents) removeView(c.getView());
        mComponents.clear();
    }

    /** The video view's play state (-1 error … 8); idle, completion and error end the showing. */
    public void setPlayState(int playState) {
        for (IControlComponent c : new ArrayList<>(mComponents)) c.onPlayStateChanged(playState);
        onPlayStateChanged(playState);
    }

    /** The video view's screen mode: 10 normal, 11 full screen, 12 tiny window. */
    public void setPlayerState(int playerState) {
        for (IControlComponent c : new ArrayList<>(mComponents)) c.onPlayerStateChanged(playerState);
        onPlayerStateChanged(playerState);
    }

    protected void onPlayStateChanged(int playState) {
        // Idle, completion or error clear the lock and the showing flag without any fade, and
        // cancel both pending runnables.
        if (playState == ExoVideoView.STATE_IDLE || playState == ExoVideoView.STATE_PLAYBACK_COMPLETED
                || playState == ExoVideoView.STATE_ERROR) {
            mLocked = false;
            mShowing = false;
            stopProgress();
            stopFadeOut();
        }
    }

    protected void onPlayerStateChanged(int playerState) {
    }

    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    protected void onLockStateChanged(boolean isLocked) {
    }

    public void setProgress(int duration, int position) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        if (!mShowing) {
            // Only a real change fades; a repeated show() just restarts the hide timer.
            mShowing = true;
            changeVisibility(true);
        }
        startFadeOut();
    }

    public void hide() {
        stopFadeOut();
        if (mShowing) {
            mShowing = false;
            changeVisibility(false);
        }
    }

    private void changeVisibility(boolean visible) {
        Animation anim = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        // While locked, components are not told of the change, but the subclass hook still is.
        if (!mLocked) {
            for (IControlComponent c : new ArrayList<>(mComponents)) c.onVisibilityChanged(visible, anim);
        }
        onVisibilityChanged(visible, anim);
    }

    public void startFadeOut() {
        // Removing first keeps one pending fade-out, so each call restarts the full timeout.
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, mDefaultTimeout);
    }

    public void stopFadeOut() {
        removeCallbacks(mFadeOut);
    }

    public void startProgress() {
        // Keeps a second tick loop from starting, and does nothing before setMediaPlayer.
        if (mProgressRunning || mControlWrapper == null) return;
        mProgressRunning = true;
        post(mShowProgress);
    }

    public void stopProgress() {
        removeCallbacks(mShowProgress);
        mProgressRunning = false;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        // The flag is set before notifying, so a component that reads isLocked sees the new value.
        mLocked = locked;
        for (IControlComponent c : new ArrayList<>(mComponents)) c.onLockStateChanged(locked);
        onLockStateChanged(locked);
    }

    /** Leaves full screen and turns the activity back to portrait. */
    protected boolean stopFullScreen() {
        // With no live activity it returns false and leaves the screen mode alone.
        if (mActivity == null || mActivity.isFinishing()) return false;
        mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mControlWrapper.stopFullScreen();
        return true;
    }

    /** Whether the screen has a cutout, read once from the window the controller is attached to. */
    public boolean hasCutout() {
        WindowInsets insets = getRootWindowInsets();
        // Read once, and only after attachment gives insets; until then it reports false and tries
        // again on the next call.
        if (mHasCutout == null && insets != null) {
            // Below Android P there is no cutout API, so older devices count as having none.
            DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
            mHasCutout = cutout != null;
            // The top safe inset is kept as the cutout height.
            if (cutout != null) mCutoutHeight = cutout.getSafeInsetTop();
        }
        return mHasCutout != null && mHasCutout;
    }

    public int getCutoutHeight() {
        return hasCutout() ? mCutoutHeight : 0;
    }
}
