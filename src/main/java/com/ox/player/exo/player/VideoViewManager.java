package com.ox.player.exo.player;

import com.ox.player.exo.ijk.IjkPlayerFactory;

/** Holds the config that video views read when they are made; by default they play on the ijk core. */
public class VideoViewManager {
    private static VideoViewConfig sConfig;

    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }

    public static VideoViewConfig getConfig() {
        if (sConfig == null) sConfig = VideoViewConfig.newBuilder().setPlayerFactory(IjkPlayerFactory.create()).build();
        return sConfig;
    }
}
