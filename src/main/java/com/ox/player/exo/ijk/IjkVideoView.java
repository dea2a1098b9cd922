package com.ox.player.exo.ijk;

import android.content.Context;

import com.ox.player.exo.player.ExoVideoView;

/**
 * The video view of the ijk core; of the ijk switches, MediaPlayer takes accurate seeking
 * (its decoder choice and pitch-keeping speed are its own).
 */
public class IjkVideoView extends ExoVideoView {
    private boolean mAccurateSeek;

    public IjkVideoView(Context context) {
        super(context);
    }

    @Override
    public void setEnableAccurateSeek(boolean enable) {
        mAccurateSeek = enable;
    }

    @Override
    protected void setOptions() {
        if (mMediaPlayer instanceof IjkPlayerFactory.AndroidMediaPlayer) {
            ((IjkPlayerFactory.AndroidMediaPlayer) mMediaPlayer).mAccurateSeek = mAccurateSeek;
        }
    }
}
