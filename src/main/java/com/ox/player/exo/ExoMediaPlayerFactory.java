/*
 * Supplies the ExoPlayer core: each createPlayer call wraps a new ExoPlayer in an ExoMediaPlayer
 * adapter for the video view. The adapter needs initPlayer, then setDataSource, then prepareAsync,
 * in that order, because prepareAsync uses the player and the stored item and headers. ExoPlayer's
 * playback states are turned into the inherited listener's prepared, buffering start and end, and
 * completion callbacks.
 */
package com.ox.player.exo;

import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.ox.player.exo.player.AbstractPlayer;
import com.ox.player.exo.player.PlayerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The Exo core (coreType other than 0): each video view plays on an ExoPlayer.
 */
public class ExoMediaPlayerFactory extends PlayerFactory {
    public static ExoMediaPlayerFactory create() {
        return new ExoMediaPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new ExoMediaPlayer(context);
    }

    /** ExoPlayer behind the video view; its first ready state is "prepared". */
    static class ExoMediaPlayer extends AbstractPlayer implements Player.Listener {
        private final Context mContext;
        private ExoPlayer mPlayer;
        private MediaItem mItem;
        private Map<String, String> mHeaders;
        /**
         * mPreparing makes the first ready state count as prepared, not as the end of buffering;
         * mBuffering keeps each buffering end paired with an earlier start.
         */
        private boolean mPreparing, mBuffering;

        ExoMediaPlayer(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void initPlayer() {
            mPlayer = new ExoPlayer.Builder(mContext).build();
            mPlayer.addListener(this);
        }

        @Override
        public void setDataSource(String path, Map<String, String> headers) {
            mItem = MediaItem.fromUri(path);
            // A null map becomes an empty one, so prepareAsync never passes null as request
            // properties.
            mHeaders = headers == null ? new HashMap<>() : headers;
        }

        @Override
        public void prepareAsync() {
            // The HTTP factory sends the stored headers with every request and follows redirects
            // that switch between http and https; DefaultDataSource itself still opens local file,
            // asset and content URIs.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(mHeaders).setAllowCrossProtocolRedirects(true);
            mPlayer.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(mContext, http)).createMediaSource(mItem));
            mPreparing = true;
            mPlayer.prepare();
        }

        @Override
        public void start() {
            // Once playback has ended, setting play-when-ready alone would not restart it, so a
            // finished item replays from 0.
            if (mPlayer.getPlaybackState() == Player.STATE_ENDED) mPlayer.seekTo(0);
            mPlayer.setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            mPlayer.setPlayWhenReady(false);
        }

        @Override
        public boolean isPlaying() {
            int state = mPlayer.getPlaybackState();
            // Counts buffering with play-when-ready as playing, so a stall does not look like a
            // pause; ExoPlayer's own isPlaying is false while buffering.
            return (state == Player.STATE_READY || state == Player.STATE_BUFFERING) && mPlayer.getPlayWhenReady();
        }

        @Override
        public void seekTo(long time) {
            mPlayer.seekTo(time);
        }

        @Override
        public void release() {
            // Taking the listener off first keeps further state callbacks from this player away
            // from mListener.
            mPlayer.removeListener(this);
            mPlayer.release();
        }

        @Override
        public long getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            long duration = mPlayer.getDuration();
            // Before the length is known ExoPlayer returns C.TIME_UNSET, which is reported as 0.
            return duration == C.TIME_UNSET ? 0 : duration;
        }

        @Override
        public int getBufferedPercentage() {
            return mPlayer.getBufferedPercentage();
        }

        @Override
        public void setSurface(Surface surface) {
            mPlayer.setVideoSurface(surface);
        }

        @Override
        public void setVolume(float left, float right) {
            // ExoPlayer has one volume, so the two channels are averaged: left 1.0 and right 0.5
            // give 0.75.
            mPlayer.setVolume((left + right) / 2);
        }

        @Override
        public void setLooping(boolean looping) {
            mPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }

        @Override
        public void setSpeed(float speed) {
            // This constructor leaves pitch at 1, so only the speed changes.
            mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }

        @Override
        public float getSpeed() {
            return mPlayer.getPlaybackParameters().speed;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (mListener == null) return;
            // While preparing, only READY is acted on; buffering during the first load is not
            // reported as buffering.
            if (mPreparing) {
                if (state == Player.STATE_READY) {
                    mPreparing = false;
                    mListener.onPrepared();
                }
            } else if (state == Player.STATE_BUFFERING) {
                mBuffering = true;
                mListener.onInfo(MEDIA_INFO_BUFFERING_START, 0);
            } else if (state == Player.STATE_READY && mBuffering) {
                mBuffering = false;
                mListener.onInfo(MEDIA_INFO_BUFFERING_END, 0);
            } else if (state == Player.STATE_ENDED) {
                mListener.onCompletion();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Every playback error reaches the listener as a bare onError; the exception's details
            // are dropped.
            if (mListener != null) mListener.onError();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (mListener != null) mListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    }
}
