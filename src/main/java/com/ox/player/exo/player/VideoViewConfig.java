/*
 * Immutable settings for new video views: which PlayerFactory makes the engine and whether
 * orientation turning is on. build() copies the builder's values into final fields, so later
 * builder changes leave a built config as it is.
 */
package com.ox.player.exo.player;

/** The settings every new video view takes: which engine plays, and whether it turns the screen. */
public class VideoViewConfig {
    public final PlayerFactory mPlayerFactory;
    public final boolean mEnableOrientation;

    private VideoViewConfig(Builder builder) {
        mPlayerFactory = builder.mPlayerFactory;
        mEnableOrientation = builder.mEnableOrientation;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private PlayerFactory mPlayerFactory;
        /**
         * When a setter is never called, this stays false and the factory stays null.
         */
        private boolean mEnableOrientation;

        public Builder setPlayerFactory(PlayerFactory playerFactory) {
            mPlayerFactory = playerFactory;
            return this;
        }

        public Builder setEnableOrientation(boolean enableOrientation) {
            mEnableOrientation = enableOrientation;
            return this;
        }

        public VideoViewConfig build() {
            return new VideoViewConfig(this);
        }
    }
}
