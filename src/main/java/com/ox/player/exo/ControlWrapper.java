/*
 * Forwards each call unchanged to one of two holders: playback, size, screenshot and screen mode
 * go to the video view, while showing, fading, progress, lock and cutout go to the controller. The
 * only logic here is in the toggles, which read the current state and call the opposite action.
 * Components get one of these from the controller in attach and reach both sides through it.
 */
package com.ox.player.exo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import com.ox.player.exo.player.ExoVideoView;

/**
 * What a control component may do: the video view's playback calls and the controller's own.
 */
public class ControlWrapper {
    /**
     * Fixed for this wrapper's life; the controller builds a new wrapper on each setMediaPlayer.
     */
    private final ExoVideoView mPlayer;
    private final BaseVideoController mController;

    public ControlWrapper(ExoVideoView player, BaseVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public void start() { mPlayer.start(); }

    public void pause() { mPlayer.pause(); }

    public boolean isPlaying() { return mPlayer.isPlaying(); }

    public long getDuration() { return mPlayer.getDuration(); }

    public long getCurrentPosition() { return mPlayer.getCurrentPosition(); }

    public void seekTo(long pos) { mPlayer.seekTo(pos); }

    public int getBufferedPercentage() { return mPlayer.getBufferedPercentage(); }

    public void replay(boolean resetPosition) { mPlayer.replay(resetPosition); }

    public void setSpeed(float speed) { mPlayer.setSpeed(speed); }

    public void setScreenScaleType(int type) { mPlayer.setScreenScaleType(type); }

    public int[] getVideoSize() { return mPlayer.getVideoSize(); }

    public Bitmap doScreenShot() { return mPlayer.doScreenShot(); }

    public boolean isFullScreen() { return mPlayer.isFullScreen(); }

    public void startFullScreen() { mPlayer.startFullScreen(); }

    public void stopFullScreen() { mPlayer.stopFullScreen(); }

    public void togglePlay() {
        // Anything not reported as playing at this moment is started.
        if (isPlaying()) pause(); else start();
    }

    public void toggleFullScreen() {
        if (isFullScreen()) stopFullScreen(); else startFullScreen();
    }

    /** Also turns the activity: landscape in full screen, portrait out of it. */
    public void toggleFullScreen(Activity activity) {
        // A null or finishing activity leaves both orientation and screen mode untouched.
        if (activity == null || activity.isFinishing()) return;
        if (isFullScreen()) {
            // In both branches the orientation is requested before the screen mode changes.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            stopFullScreen();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            startFullScreen();
        }
    }

    public void show() { mController.show(); }

    public void hide() { mController.hide(); }

    public boolean isShowing() { return mController.isShowing(); }

    public void startProgress() { mController.startProgress(); }

    public void stopProgress() { mController.stopProgress(); }

    public void startFadeOut() { mController.startFadeOut(); }

    public void stopFadeOut() { mController.stopFadeOut(); }

    public boolean isLocked() { return mController.isLocked(); }

    /**
     * Goes through setLocked so that every component and the controller hook hear of the new
     * state.
     */
    public void toggleLockState() { mController.setLocked(!mController.isLocked()); }

    public boolean hasCutout() { return mController.hasCutout(); }

    public int getCutoutHeight() { return mController.getCutoutHeight(); }
}
