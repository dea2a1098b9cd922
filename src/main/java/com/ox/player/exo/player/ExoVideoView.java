package com.ox.player.exo.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ox.player.exo.BaseVideoController;
import com.ox.player.exo.OxModule;

import java.util.Map;

/**
 * The video view: it plays a url on the engine that the configured PlayerFactory makes, draws the
 * picture on a TextureView scaled by the screen scale type, and tells its controller the play
 * state (STATE_*) and the screen mode (PLAYER_*). Full screen moves the player into the activity's
 * decor view; the tiny window puts it small in a corner of the activity's content.
 */
public class ExoVideoView extends FrameLayout implements AbstractPlayer.PlayerEventListener {
    public static final int SCREEN_SCALE_DEFAULT = 0, SCREEN_SCALE_16_9 = 1, SCREEN_SCALE_4_3 = 2,
            SCREEN_SCALE_MATCH_PARENT = 3, SCREEN_SCALE_ORIGINAL = 4, SCREEN_SCALE_CENTER_CROP = 5;
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
            STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_PLAYBACK_COMPLETED = 5, STATE_BUFFERING = 6,
            STATE_BUFFERED = 7, STATE_START_ABORT = 8;
    public static final int PLAYER_NORMAL = 10, PLAYER_FULL_SCREEN = 11, PLAYER_TINY_SCREEN = 12;

    protected AbstractPlayer mMediaPlayer;
    protected final PlayerFactory mPlayerFactory;
    protected BaseVideoController mVideoController;
    protected final FrameLayout mPlayerContainer;
    protected RenderView mRenderView;

    public boolean mIsLooping;
    public int mCurrentScreenScaleType;

    protected String mUrl;
    protected Map<String, String> mHeaders;
    protected long mCurrentPosition;
    protected int mCurrentPlayState = STATE_IDLE;
    protected int mCurrentPlayerState = PLAYER_NORMAL;
    protected boolean mIsMute;
    protected float mSpeed = 1f;
    protected boolean mCacheEnabled;
    protected final int[] mVideoSize = {0, 0};

    public ExoVideoView(Context context) {
        this(context, null);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPlayerFactory = VideoViewManager.getConfig().mPlayerFactory;
        mPlayerContainer = new FrameLayout(getContext());
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUrl(String url) {
        setUrl(url, null);
    }

    public void setUrl(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    /** Puts the controller over the video, taking it from any view it was on before. */
    public void setVideoController(BaseVideoController controller) {
        mPlayerContainer.removeView(mVideoController);
        mVideoController = controller;
        if (controller != null) {
            if (controller.getParent() instanceof ViewGroup) ((ViewGroup) controller.getParent()).removeView(controller);
            controller.setMediaPlayer(this);
            mPlayerContainer.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Prepares and plays the url from idle; resumes when paused. */
    public void start() {
        if (mCurrentPlayState == STATE_IDLE || mCurrentPlayState == STATE_START_ABORT) {
            startPlay();
        } else if (isInPlaybackState()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    protected void startPlay() {
        if (mUrl == null || mUrl.isEmpty()) {
            setPlayState(STATE_START_ABORT);
            return;
        }
        mMediaPlayer = mPlayerFactory.createPlayer(getContext());
        mMediaPlayer.setPlayerEventListener(this);
        mMediaPlayer.initPlayer();
        setOptions();
        mMediaPlayer.setLooping(mIsLooping);
        if (mIsMute) mMediaPlayer.setVolume(0f, 0f);
        if (mRenderView != null) mPlayerContainer.removeView(mRenderView);
        mRenderView = new RenderView(getContext());
        mPlayerContainer.addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setPlayState(STATE_PREPARING);
        setPlayerState(isFullScreen() ? PLAYER_FULL_SCREEN : isTinyScreen() ? PLAYER_TINY_SCREEN : PLAYER_NORMAL);
        mMediaPlayer.setDataSource(mCacheEnabled ? OxModule.getInstance(getContext()).getPlayUrl(mUrl) : mUrl, mHeaders);
        if (mMediaPlayer != null && mCurrentPlayState == STATE_PREPARING) mMediaPlayer.prepareAsync();
    }

    /** Engine settings a subclass applies to each new engine. */
    protected void setOptions() {
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setPlayState(STATE_PAUSED);
        }
    }

    public void resume() {
        if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    /** Frees the engine and the picture; the view goes back to idle. */
    public void release() {
        if (mCurrentPlayState == STATE_IDLE) return;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mRenderView != null) {
            mPlayerContainer.removeView(mRenderView);
            mRenderView.releaseSurface();
            mRenderView = null;
        }
        mCurrentPosition = 0;
        setPlayState(STATE_IDLE);
    }

    /** Plays the url again: from the start, or from where it was. */
    public void replay(boolean resetPosition) {
        long position = resetPosition ? 0 : getCurrentPosition();
        release();
        mCurrentPosition = position;
        startPlay();
    }

    public void seekTo(long pos) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
        } else if (mCurrentPlayState == STATE_PREPARING) {
            mCurrentPosition = pos;
        }
    }

    protected boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentPlayState != STATE_ERROR && mCurrentPlayState != STATE_IDLE
                && mCurrentPlayState != STATE_PREPARING && mCurrentPlayState != STATE_START_ABORT;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public long getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        if (isInPlaybackState()) mCurrentPosition = mMediaPlayer.getCurrentPosition();
        return mCurrentPosition;
    }

    public int getBufferedPercentage() {
        return mMediaPlayer != null ? mMediaPlayer.getBufferedPercentage() : 0;
    }

    public void setLooping(boolean looping) {
        mIsLooping = looping;
        if (mMediaPlayer != null) mMediaPlayer.setLooping(looping);
    }

    public void setMute(boolean isMute) {
        mIsMute = isMute;
        float volume = isMute ? 0f : 1f;
        if (mMediaPlayer != null) mMediaPlayer.setVolume(volume, volume);
    }

    public void setVolume(float left, float right) {
        if (mMediaPlayer != null) mMediaPlayer.setVolume(left, right);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isInPlaybackState()) mMediaPlayer.setSpeed(speed);
    }

    public float getSpeed() {
        return isInPlaybackState() ? mMediaPlayer.getSpeed() : mSpeed;
    }

    public void setScreenScaleType(int screenScaleType) {
        mCurrentScreenScaleType = screenScaleType;
        if (mRenderView != null) mRenderView.requestLayout();
    }

    /** Width and height of the video, 0 until the engine knows them. */
    public int[] getVideoSize() {
        return mVideoSize;
    }

    /** The picture now shown, or null when there is none. */
    public Bitmap doScreenShot() {
        if (mRenderView == null) return null;
        Bitmap bitmap = mRenderView.getBitmap();
        if (bitmap == null && mRenderView.getWidth() > 0 && mRenderView.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(mRenderView.getWidth(), mRenderView.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Color.BLACK);
        }
        return bitmap;
    }

    /** Whether the player may keep what it loads (read by the cache). */
    public void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }

    /** Engine switches that only the ijk core reads. */
    public void setEnableMediaCodec(boolean enable) {
    }

    public void setEnableSoundtouch(boolean enable) {
    }

    public void setEnableAccurateSeek(boolean enable) {
    }

    public boolean isFullScreen() {
        return mCurrentPlayerState == PLAYER_FULL_SCREEN;
    }

    public boolean isTinyScreen() {
        return mCurrentPlayerState == PLAYER_TINY_SCREEN;
    }

    /** Moves the player into the activity's decor view, over everything, with the bars hidden. */
    public void startFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || isFullScreen()) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        hideSysBar();
        removeView(mPlayerContainer);
        decor.addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_FULL_SCREEN);
    }

    public void stopFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || !isFullScreen()) return;
        showSysBar();
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_NORMAL);
    }

    /** Puts the player small in the bottom-right corner of the activity's content. */
    public void startTinyScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || isTinyScreen()) return;
        removeView(mPlayerContainer);
        int width = getResources().getDisplayMetrics().widthPixels / 2;
        LayoutParams params = new LayoutParams(width, width * 9 / 16, Gravity.BOTTOM | Gravity.END);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mPlayerContainer, params);
        setPlayerState(PLAYER_TINY_SCREEN);
    }

    public void stopTinyScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || !isTinyScreen()) return;
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_NORMAL);
    }

    @SuppressWarnings("deprecation")
    public void showSysBar() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @SuppressWarnings("deprecation")
    protected void hideSysBar() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void setPlayState(int playState) {
        mCurrentPlayState = playState;
        if (mVideoController != null) mVideoController.setPlayState(playState);
    }

    protected void setPlayerState(int playerState) {
        mCurrentPlayerState = playerState;
        if (mVideoController != null) mVideoController.setPlayerState(playerState);
    }

    @Override
    public void onPrepared() {
        setPlayState(STATE_PREPARED);
        if (mSpeed != 1f) mMediaPlayer.setSpeed(mSpeed);
        if (mCurrentPosition > 0) mMediaPlayer.seekTo(mCurrentPosition);
        mMediaPlayer.start();
        setPlayState(STATE_PLAYING);
    }

    @Override
    public void onError() {
        setPlayState(STATE_ERROR);
    }

    @Override
    public void onCompletion() {
        mCurrentPosition = 0;
        setPlayState(STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_START) setPlayState(STATE_BUFFERING);
        else if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_END) setPlayState(STATE_BUFFERED);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        mVideoSize[0] = width;
        mVideoSize[1] = height;
        if (mRenderView != null) mRenderView.requestLayout();
    }

    /** The picture: a TextureView sized by the screen scale type, handing its surface to the engine. */
    protected class RenderView extends TextureView implements TextureView.SurfaceTextureListener {
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        RenderView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        void releaseSurface() {
            if (mSurface != null) mSurface.release();
            if (mSurfaceTexture != null) mSurfaceTexture.release();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            int videoW = mVideoSize[0], videoH = mVideoSize[1];
            if (videoW <= 0 || videoH <= 0 || width <= 0 || height <= 0
                    || mCurrentScreenScaleType == SCREEN_SCALE_MATCH_PARENT) {
                setMeasuredDimension(width, height);
                return;
            }
            float ratio = mCurrentScreenScaleType == SCREEN_SCALE_16_9 ? 16f / 9
                    : mCurrentScreenScaleType == SCREEN_SCALE_4_3 ? 4f / 3 : (float) videoW / videoH;
            if (mCurrentScreenScaleType == SCREEN_SCALE_ORIGINAL) {
                setMeasuredDimension(videoW, videoH);
            } else if ((mCurrentScreenScaleType == SCREEN_SCALE_CENTER_CROP) == ((float) width / height > ratio)) {
                setMeasuredDimension(width, (int) (width / ratio));
            } else {
                setMeasuredDimension((int) (height * ratio), height);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            if (mSurfaceTexture != null) {
                setSurfaceTexture(mSurfaceTexture);
            } else {
                mSurfaceTexture = surfaceTexture;
                mSurface = new Surface(surfaceTexture);
                if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
