package com.ox.player.exo.player;

import android.view.Surface;

import java.util.Map;

/**
 * One playback engine behind ExoVideoView; a PlayerFactory makes it. Events reach the listener
 * on the main thread.
 */
public abstract class AbstractPlayer {
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    protected PlayerEventListener mListener;

    public interface PlayerEventListener {
        void onPrepared();

        void onError();

        void onCompletion();

        void onInfo(int what, int extra);

        void onVideoSizeChanged(int width, int height);
    }

    public void setPlayerEventListener(PlayerEventListener listener) {
        mListener = listener;
    }

    public abstract void initPlayer();

    public abstract void setDataSource(String path, Map<String, String> headers);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract int getBufferedPercentage();

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float left, float right);

    public abstract void setLooping(boolean looping);

    public abstract void setSpeed(float speed);

    public abstract float getSpeed();
}
