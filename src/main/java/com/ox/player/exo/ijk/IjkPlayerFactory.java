package com.ox.player.exo.ijk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

import com.ox.player.exo.player.AbstractPlayer;
import com.ox.player.exo.player.PlayerFactory;

import java.util.Map;

/**
 * The ijk core (coreType 0). Its native library is not served, so the platform's MediaPlayer
 * does the playing.
 */
public class IjkPlayerFactory extends PlayerFactory {
    public static IjkPlayerFactory create() {
        return new IjkPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new AndroidMediaPlayer(context);
    }

    /** android.media.MediaPlayer behind the video view. */
    static class AndroidMediaPlayer extends AbstractPlayer {
        private final Context mContext;
        private MediaPlayer mPlayer;
        private int mBufferedPercent;
        private float mSpeed = 1f;
        boolean mAccurateSeek;

        AndroidMediaPlayer(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void initPlayer() {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            mPlayer.setOnPreparedListener(mp -> mListener.onPrepared());
            mPlayer.setOnCompletionListener(mp -> mListener.onCompletion());
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                mListener.onError();
                return true;
            });
            mPlayer.setOnInfoListener((mp, what, extra) -> {
                mListener.onInfo(what, extra);
                return true;
            });
            mPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferedPercent = percent);
            mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> mListener.onVideoSizeChanged(width, height));
        }

        @Override
        public void setDataSource(String path, Map<String, String> headers) {
            try {
                mPlayer.setDataSource(mContext, Uri.parse(path), headers);
            } catch (Exception e) {
                mListener.onError();
            }
        }

        @Override
        public void prepareAsync() {
            try {
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                mListener.onError();
            }
        }

        @Override
        public void start() {
            mPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        @Override
        public void seekTo(long time) {
            if (mAccurateSeek) mPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST);
            else mPlayer.seekTo((int) time);
        }

        @Override
        public void release() {
            mPlayer.setOnErrorListener(null);
            mPlayer.release();
        }

        @Override
        public long getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return Math.max(0, mPlayer.getDuration());
        }

        @Override
        public int getBufferedPercentage() {
            return mBufferedPercent;
        }

        @Override
        public void setSurface(Surface surface) {
            mPlayer.setSurface(surface);
        }

        @Override
        public void setVolume(float left, float right) {
            mPlayer.setVolume(left, right);
        }

        @Override
        public void setLooping(boolean looping) {
            mPlayer.setLooping(looping);
        }

        @Override
        public void setSpeed(float speed) {
            boolean paused = !mPlayer.isPlaying();
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            if (paused) mPlayer.pause();
            mSpeed = speed;
        }

        @Override
        public float getSpeed() {
            return mSpeed;
        }
    }
}
