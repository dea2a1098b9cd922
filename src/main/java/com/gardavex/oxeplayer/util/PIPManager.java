package com.gardavex.oxeplayer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ox.player.exo.player.ExoVideoView;

/**
 * The floating window: the video view, taken from where it was, in a small window over every app
 * (it needs the overlay permission). Stopping it takes the video view out again, for its owner to
 * put back.
 */
public class PIPManager {
    private static final PIPManager sInstance = new PIPManager();
    private ExoVideoView mVideoView;
    private WindowManager mWindowManager;
    private FrameLayout mFloatView;
    private WindowManager.LayoutParams mParams;
    private boolean mShowing;

    public static PIPManager getInstance() {
        return sInstance;
    }

    /** The window, 16:9 and half the screen wide, is placed at x, y; it shows on startFloatWindow. */
    @SuppressWarnings("deprecation")
    public void addVideoView(ExoVideoView videoView, Activity activity, int x, int y) {
        stopFloatWindow();
        mVideoView = videoView;
        Context context = activity.getApplicationContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = context.getResources().getDisplayMetrics().widthPixels / 2;
        mParams = new WindowManager.LayoutParams(width, width * 9 / 16,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = x;
        mParams.y = y;
        mFloatView = new FrameLayout(context);
        if (videoView.getParent() instanceof ViewGroup) ((ViewGroup) videoView.getParent()).removeView(videoView);
        mFloatView.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void startFloatWindow() {
        if (mShowing || mFloatView == null) return;
        mWindowManager.addView(mFloatView, mParams);
        mShowing = true;
    }

    public void stopFloatWindow() {
        if (mShowing) {
            mWindowManager.removeViewImmediate(mFloatView);
            mShowing = false;
        }
        if (mFloatView != null) mFloatView.removeView(mVideoView);
    }

    public void resume() {
        if (mVideoView != null) mVideoView.resume();
    }
}
