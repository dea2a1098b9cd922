// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.util;

import android.app.Activity;

import com.ox.player.exo.player.ExoVideoView;

public class PIPManager {
    private static final PIPManager sInstance = new PIPManager();

    public static PIPManager getInstance() {
        return sInstance;
    }

    public void addVideoView(ExoVideoView videoView, Activity activity, int x, int y) {
    }

    public void startFloatWindow() {
    }

    public void stopFloatWindow() {
    }

    public void resume() {
    }
}
