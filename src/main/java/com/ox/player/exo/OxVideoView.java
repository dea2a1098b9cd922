package com.ox.player.exo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ox.player.exo.player.ExoVideoView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player view that YJVideoComponent drives: a subclass builds the playlist and controls on
 * the core video view mVideoView (set by setVideoData) and reports its events to listener.
 */
public abstract class OxVideoView extends FrameLayout {
    protected ExoVideoView mVideoView;
    protected OnActionListener listener;

    public OxVideoView(Context context) {
        super(context);
    }

    public OxVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OxVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /** The definition menu is reached through showLabel(2). */
    public void showDefinitionView() {
        showLabel(2);
    }

    public abstract boolean isFull();

    public abstract float getSpeed();

    public abstract long duration();

    public abstract long position();

    public abstract Bitmap screenShot();

    public abstract JSONObject getCurrentItem();

    public abstract void addComponent(JSONObject data) throws JSONException;

    public abstract void addStyle(JSONObject data) throws JSONException;

    public abstract void updateStyles(JSONObject data) throws JSONException;

    public abstract void setVideoData(JSONObject data);

    public abstract void next();

    public abstract void prev();

    public abstract void playIndex(int index);

    public abstract void setVolume(float volume);

    public abstract void setMuted(boolean flag);

    public abstract void setSpeed(float speed);

    public abstract void enterFullScreen();

    public abstract void exitFullScreen();

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void replay();

    public abstract void seekTo(long ms);

    public abstract void setScreenScaleType(int type);

    public abstract void addDataBefore(JSONObject data);

    public abstract void addDataAfter(JSONObject data);

    public abstract void insertDataBefore(JSONObject data);

    public abstract void updateDataAtIndex(JSONObject data);

    public abstract void openDanmaku();

    public abstract void closeDanmaku();

    public abstract void clearDanmaku();

    public abstract void addDanmaku(JSONObject data);

    public abstract void addDanmakus(JSONObject data);

    public abstract void addDanmakuList(JSONObject data);

    public abstract void dmSeekTo(long time);

    public abstract void showVipView();

    public abstract void hideVipView();

    public abstract void adSkip();

    public abstract void showSelectView();

    public abstract void showDlnaView();

    public abstract void showSpeedView();

    public abstract void showDlnaControlView();

    public abstract void dlnaStop();

    public abstract void showLabel(int label);

    public abstract void hideLabel(int label);

    public abstract void showFloatView();

    public abstract void hideFloatView();

    // Live-room and red-packet calls: a plain player view has none of these.
    public void hideLiveControlls() {
    }

    public void showLiveControlls() {
    }

    public void sendLiveMessage(JSONObject object) {
    }

    public void sendLiveMembers(JSONObject object) {
    }

    public void sendLiveGift(JSONObject object) {
    }

    public void sendLiveDanmaku(JSONObject object) {
    }

    public void hongbaoAction(int action) {
    }

    public void setHBProgress(int progress) {
    }

    public void closeGiftPanel() {
    }

    public void updateUserInfo(JSONObject object) {
    }

    public void stopFresh() {
    }
}
