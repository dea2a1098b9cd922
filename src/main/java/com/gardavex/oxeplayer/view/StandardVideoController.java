/*
 * Drives a video player's on-screen controls: long-press fast playback, lock and screenshot
 * buttons, play, replay, retry and back buttons, and the cover, title, bottom, live and DLNA child
 * views built from a JSON config. Play and player state changes from the superclass are turned
 * into JSON events with a numeric code and a text, and sent to one OnActionListener.
 * addDefaultControlComponent uses the views that initView looks up, and it sets mTitleView,
 * mBottomView, bean and listener, which the later callbacks read. The showLock and showShot flags
 * and the speed field are shared between the public setters and the visibility and state
 * callbacks.
 */
package com.gardavex.oxeplayer.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.ImageSaveTask;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.DlnaControlView;
import com.gardavex.oxeplayer.view.component.GestureView;
import com.gardavex.oxeplayer.view.component.LiveControlView;
import com.gardavex.oxeplayer.view.component.PrepareView;
import com.gardavex.oxeplayer.view.component.TitleView;
import com.ox.player.exo.GestureVideoController;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.L;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.player.exo.player.VideoInfoModel;
import com.ox.widget.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播，点播控制器
 */
public class StandardVideoController extends GestureVideoController implements View.OnClickListener {

    //底部播放进度更新监听
    private OnProcessListener mOnProcessListener;

    /**
     * Null until addDefaultControlComponent stores the views passed in; onVisibilityChanged checks
     * for null before using them.
     */
    private TitleView mTitleView;
    private BottomView mBottomView;
    private ImageView iv_play;
    private LinearLayout speed_layout;
    /**
     * The rate chosen by the caller, put back on the player when a long press ends; setSpeed only
     * stores it.
     */
    public float speed = 1;
    /**
     * Receives every JSON event from this controller and from the DLNA and live views; may be
     * null, and each send checks it first.
     */
    private OnActionListener listener;
    public TextView speed_text;
    private DlnaControlView dlnaView;
    /**
     * True from onLongPress until the next ACTION_UP or ACTION_CANCEL, so only a long-press
     * gesture resets the speed.
     */
    public boolean isLongPress = false;
    private ProgressBar mLoadingProgress;
    private TextView errorText;
    private RelativeLayout errorLayout;
    private ImageView back;
    /**
     * Supplies vid, uid and url to the prepared and completed events when it is not null.
     */
    private VideoInfoModel bean;
    private SmartImageView fail_image;
    /**
     * Shows the latest screenshot right away; the same view is later handed to ImageSaveTask.
     */
    private ImageView shotImage;

    public StandardVideoController(Context context) {
        this(context, null);
    }

    public StandardVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, with null attributes and a default style of 0.
     */
    public StandardVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_standard_controller;
    }

    /**
     * 初始化
     */
    @Override
    protected void initView() {
        super.initView();
        // Each id below must exist in layout_standard_controller; otherwise findViewById returns
        // null and the setOnClickListener calls that follow throw NullPointerException.
        iv_play = findViewById(R.id.iv_play);
        //锁屏按钮
        mLockButton = findViewById(R.id.lock);
        mShotButton = findViewById(R.id.iv_shot);
        shotImage = findViewById(R.id.snapshot_image);
        mLockButton.setOnClickListener(this);
        mShotButton.setOnClickListener(this);
        mLoadingProgress = findViewById(R.id.loading);
        replayBtn = findViewById(R.id.iv_replay);
        replayBtn.setOnClickListener(this);
        errorLayout = findViewById(R.id.error_view);
        fail_image = findViewById(R.id.fail_image);
        errorText = findViewById(R.id.message);
        findViewById(R.id.status_btn).setOnClickListener(this);
        iv_play.setOnClickListener(this);
        // Created in code rather than found in the layout; it is only attached when
        // addDefaultControlComponent adds it as a control component.
        dlnaView = new DlnaControlView(getContext());
        speed_layout = findViewById(R.id.speed_layout);
        speed_text = findViewById(R.id.speed_text);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        // Forces 2x on the player but leaves the speed field alone, so onTouchEvent can put the
        // earlier rate back.
        isLongPress = true;
        speed_layout.setVisibility(View.VISIBLE);
        mControlWrapper.setSpeed(2);
        speed_text.setText("2X倍速中");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        //松手或取消时结束长按倍速，恢复原速度
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A plain tap also ends in ACTION_UP, but the speed is restored only when a long press
            // set the flag. The event always goes on to the superclass.
            if (isLongPress) {
                speed_layout.setVisibility(View.INVISIBLE);
                mControlWrapper.setSpeed(speed);
                isLongPress = false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Remembers the last showShot call, so the fullscreen logic only reveals the screenshot button
     * when the caller enabled it.
     */
    private boolean showShot;

    private boolean showLock;

    private SmartImageView mLockButton;

    private SmartImageView mShotButton;

    private SmartImageView replayBtn;

    /**
     * When hidden here the button is INVISIBLE, not GONE. onVisibilityChanged only reveals and
     * animates a button whose visibility is GONE.
     */
    public void showShot(boolean isShow) {
        showShot = isShow;
        if (isShow) {
            mShotButton.setVisibility(VISIBLE);
        } else {
            mShotButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showLock(boolean isShow) {
        showLock = isShow;
        if (isShow) {
            mLockButton.setVisibility(VISIBLE);
        } else {
            mLockButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the message shown inside the error layout that appears on STATE_ERROR.
     */
    public void setFailText(String currText) {
        errorText.setText(currText);
    }

    /**
     * 将自定义界面添加到这
     */
    public void addDefaultControlComponent(TitleView mTitleView, boolean isLive, BottomView mBottomView, JSONObject config, VideoInfoModel bean, OnActionListener listener) {
        // Needs non-null config and bean, since bean.getThumb() is called directly. Missing keys
        // fall back to the defaults given in each opt call. A backgroundAlpha that is not a number
        // makes Float.parseFloat throw NumberFormatException out of this method.
        this.listener = listener;
        this.bean = bean;
        // Also hands the bean to the OxDlnaManager singleton, so the DLNA side works on the same
        // video.
        OxDlnaManager.getInstance().setCurBean(bean);
        config.optString("loadGif", "");
        String failImageUrl = config.optString("failImageUrl", "");
        JSONObject showDlna = config.optJSONObject("showDlna");
        JSONObject vipStyle = config.optJSONObject("vipStyle");

        JSONObject showMore = config.optJSONObject("showMore");
        String startIcon = config.optString("startIcon", "");
        JSONObject showDanmaku = config.optJSONObject("showDunmaku");

        String backgroundHolder = config.optString("backgroundHolder", ""); //背景图片
        String backgroundAlpha = config.optString("backgroundAlpha", "1.0"); //背景透明度
        String sliderColor = config.optString("sliderColor", "#ff0000"); //轨道颜色
        // Parsed from the string, so "0.5" becomes 0.5f; it is passed to the prepare view together
        // with the background and cover.
        final float holderRatio = Float.parseFloat(backgroundAlpha);
        boolean showBack = config.optBoolean("showBack", true);
        boolean showDefinition = config.optBoolean("showDefinition", true);

        mBottomView.showDefinition(showDefinition);
        PrepareView prepareView = new PrepareView(getContext());
        String cover = bean.getThumb();
        Glide.with(getContext()).asGif().load(failImageUrl).into(fail_image);
        //准备区，封面
        prepareView.setBackgroundHolder(backgroundHolder, cover, holderRatio);
        prepareView.setClickStart();
        prepareView.setStartStyle(startIcon);
        // The play button image is replaced only when startIcon has text; otherwise the layout's
        // image stays.
        if (iv_play != null && startIcon != null && startIcon.length() > 0) {
            Glide.with(getContext()).load(startIcon).into(iv_play);
        }
        dlnaView.setVideoBean(bean);
        // Forwards DLNA view events unchanged; the listener it reads is the method parameter, the
        // same object just stored in this.listener.
        dlnaView.setOnActionListener(new OnActionListener() {
            @Override
            public void onClick(JSONObject object) {
                if (listener != null) {
                    listener.onClick(object);
                }
            }
        });
        // title
        mTitleView.showShotDlna(showDlna, showMore);
        mBottomView.showDanmaku(showDanmaku);
        mBottomView.setVipStyle(vipStyle);
        // The device passed in is not used; any DLNA click on the title view just opens dlnaView.
        mTitleView.setListener(new TitleView.DlnaListener() {
            @Override
            public void onClick(Device device) {
                dlnaView.dlnaShow();
            }
        });

        mTitleView.showBack(showBack);
        mBottomView.setSliderColor(sliderColor);

        // The prepare view callback below reads these fields through StandardVideoController.this
        // when it fires, so they must be set before that happens.
        this.mTitleView = mTitleView;
        this.mBottomView = mBottomView;
        // Passes cover visibility changes straight to the title and bottom views, without the lock
        // check that onVisibilityChanged applies.
        prepareView.setOnVisibilityChanged(new PrepareView.OnVisibilityChanged() {
            @Override
            public void onClick(boolean isVisible, Animation anim) {
                StandardVideoController.this.mTitleView.onVisibilityChanged(isVisible, anim);
                StandardVideoController.this.mBottomView.onVisibilityChanged(isVisible, anim);
            }
        });
        GestureView gestureView = new GestureView(getContext());
        // The bottom or live view is added after these, once the isLive branch below has been
        // chosen.
        addControlComponent(prepareView, dlnaView, mTitleView, gestureView);

        // With isLive, the live control view replaces the bottom view, and seeking by gesture
        // is turned off through setCanChangePosition.
        if (isLive) {
            JSONArray styles = config.optJSONArray("styles");
            JSONObject fullSmallIcon = config.optJSONObject("fullSmallIcon");
            JSONObject playIcon = config.optJSONObject("playIcon");

            LiveControlView liveControlView = new LiveControlView(getContext());
            liveControlView.setStyles(styles);
            liveControlView.showBack(showBack);
            liveControlView.setFullStyle(fullSmallIcon);
            liveControlView.setPlayStyle(playIcon);
            liveControlView.setStartStyle(startIcon);


            // Adds vid and uid to each live view event before forwarding it; if put throws
            // JSONException, the event is dropped.
            liveControlView.setOnActionListener(new LiveControlView.OnActionListener() {
                @Override
                public void onClick(JSONObject event) {
                    try {
                        event.put("vid", bean.getVid());
                        event.put("uid", bean.getUid());
                        if (listener != null) {
                            listener.onClick(event);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            addControlComponent(liveControlView);
        } else {
            //底部
            addControlComponent(mBottomView);
        }
        // Turns off seeking for live streams and turns it on for on-demand video.
        setCanChangePosition(!isLive);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A confirmed single tap first closes the title view's more menu, then goes to the
        // superclass; mTitleView must already be set by addDefaultControlComponent.
        mTitleView.hideMoreMenu();
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids that match none of the branches are ignored.
        int id = v.getId();
        if (id == R.id.lock) {
            mControlWrapper.toggleLockState();

        } else if (id == R.id.iv_shot) {
            // The screenshot is shown at once, and ImageSaveTask gets both the view and the bitmap
            // 2000 ms later. new Handler() binds to the looper of the thread running onClick.
            Bitmap shot = mControlWrapper.doScreenShot();
            shotImage.setImageBitmap(shot);
            shotImage.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ImageSaveTask(getContext(), shotImage, shot).execute();
                }
            }, 2000);

        } else if (id == R.id.iv_play) {
            mControlWrapper.togglePlay();

        } else if (id == R.id.status_btn) {
            // The retry button in the error layout hides that layout before replay(false); the
            // replay button that appears on completion calls replay(true) instead.
            errorLayout.setVisibility(GONE);
            mControlWrapper.replay(false);

        } else if (id == R.id.iv_replay) {
            mControlWrapper.replay(true);

        } else if (id == R.id.back) {
            // Fullscreen is left only when an Activity is found for the context. The code 0 event
            // is sent to the listener in every case.
            if (PlayerUtils.scanForActivity(getContext()) != null && mControlWrapper.isFullScreen()) {
                mControlWrapper.stopFullScreen();
            }
            try {
                JSONObject event = new JSONObject();
                event.put("text", "返回按钮点击事件");
                event.put("code", 0);
                if (this.listener != null) {
                    this.listener.onClick(event);
                }
            } catch (JSONException e) {
            }
        }
    }


    @Override
    protected void onLockStateChanged(boolean isLocked) {
        // The selected state picks the icon in the selector built by initSelector: selected shows
        // the "lock" bitmap and unselected the "unlock" one.
        if (isLocked) {
            mLockButton.setSelected(true);
            Toast.makeText(getContext(), R.string.dkplayer_locked, Toast.LENGTH_SHORT).show();
        } else {
            mLockButton.setSelected(false);
            Toast.makeText(getContext(), R.string.dkplayer_unlocked, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        // While locked, the title and bottom views keep their state, but the lock and screenshot
        // buttons below still toggle, so the user can reach the unlock button.
        if (!mControlWrapper.isLocked()) {//没锁住时才显示和隐藏
            //这里是控制显示和隐藏
            if (mTitleView != null) {
                mTitleView.onVisibilityChanged(isVisible, anim);
            }
            if (mBottomView != null) {
                mBottomView.onVisibilityChanged(isVisible, anim);
            }
        }
        // The lock and screenshot buttons only follow control visibility in fullscreen; outside it
        // onPlayerStateChanged has already set them to GONE.
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                // A button is revealed and animated only if its flag is set and it is GONE, so a
                // button that is already visible is not animated again.
                if (showLock && mLockButton.getVisibility() == GONE) {
                    mLockButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mLockButton.startAnimation(anim);
                    }
                }
                if (showShot && mShotButton.getVisibility() == GONE) {
                    mShotButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mShotButton.startAnimation(anim);
                    }
                }
            } else {
                // When hiding, each enabled button becomes GONE whatever its visibility was, so
                // the next reveal passes the GONE test.
                if (showLock) {
                    mLockButton.setVisibility(GONE);
                    if (anim != null) {
                        mLockButton.startAnimation(anim);
                    }
                }
                if (showShot) {
                    mShotButton.setVisibility(GONE);
                    if (anim != null) {
                        mShotButton.startAnimation(anim);
                    }
                }
            }
        }
    }

    @Override
    protected void onPlayerStateChanged(int playerState) {
        // The normal mode fills the parent and hides both buttons. Fullscreen shows them only if
        // the controls are on screen and their flags allow it. Each mode sends a code 13 event
        // whose isFull is 0 or 1.
        super.onPlayerStateChanged(playerState);
        switch (playerState) {
            case ExoVideoView.PLAYER_NORMAL: //普通模式
                L.e("PLAYER_NORMAL");
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mLockButton.setVisibility(GONE);
                mShotButton.setVisibility(GONE);
                try {
                    JSONObject event = new JSONObject();
                    event.put("isFull", 0);
                    event.put("code", 13);
                    if (this.listener != null) {
                        this.listener.onClick(event);
                    }
                } catch (JSONException e) {
                }
                break;
            case ExoVideoView.PLAYER_FULL_SCREEN: //全屏模式
                iv_play.setVisibility(INVISIBLE);
                L.e("PLAYER_FULL_SCREEN");
                if (isShowing()) {
                    if (showLock) {
                        mLockButton.setVisibility(VISIBLE);
                    }
                    if (showShot) {
                        mShotButton.setVisibility(VISIBLE);
                    }
                } else {
                    mLockButton.setVisibility(GONE);
                    mShotButton.setVisibility(GONE);
                }
                try {
                    JSONObject event = new JSONObject();
                    event.put("isFull", 1);
                    event.put("code", 13);
                    if (this.listener != null) {
                        this.listener.onClick(event);
                    }
                } catch (JSONException e) {
                }
                break;
        }
        // Moves the lock button clear of a display cutout. For example, at density 3 dp24 is 72
        // px; with a cutoutHeight of 80 px, landscape sets 152 px on the left and right, while
        // portrait and reverse landscape keep 72. Other requested orientations leave the margins
        // as they are.
        if (mActivity != null && hasCutout()) {
            int orientation = mActivity.getRequestedOrientation();
            int dp24 = PlayerUtils.dp2px(getContext(), 24f);
            int cutoutHeight = getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lp.setMargins(dp24, 0, dp24, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lp.setMargins(dp24 + cutoutHeight, 0, dp24 + cutoutHeight, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lp.setMargins(dp24, 0, dp24, 0);
            }
        }
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        // The replay and play buttons are hidden first, then each case shows what it needs. So the
        // play button appears only in IDLE or PAUSED outside fullscreen, and the replay button
        // only on completion.
        super.onPlayStateChanged(playState);
        replayBtn.setVisibility(View.GONE);
        iv_play.setVisibility(INVISIBLE);
        try {

            switch (playState) {
                case ExoVideoView.STATE_IDLE:
                    if(!mControlWrapper.isFullScreen()){
                        iv_play.setVisibility(VISIBLE);
                    }
                    L.e("STATE_IDLE");
                    mLockButton.setSelected(false);
                    mLoadingProgress.setVisibility(GONE);
                    errorLayout.setVisibility(GONE);

                    break;
                case ExoVideoView.STATE_PLAYING:
                    // The back button is hidden once playback starts; no branch in this controller
                    // makes it visible again.
                    back.setVisibility(GONE);
                    L.e("STATE_PLAYING");
                    mLoadingProgress.setVisibility(GONE);
                    // Expects at least two entries, width first and height second.
                    int[] size = mControlWrapper.getVideoSize();
                    int currWidth = size[0];
                    int currHeight = size[1];
                    // The scale mode comes from the AssetUtil singleton and is applied again on
                    // each switch to STATE_PLAYING.
                    int scaleMode = AssetUtil.getInstance().getScaleMode();
                    // Scale mode 0 chooses by aspect ratio. For example, 1920x1080 gets the default
                    // and 720x1280 center crop. A square video counts as the first kind because the
                    // test is >=. Scale modes other than 0 to 3 leave the scale type unchanged.
                    if (scaleMode == 0) {
                        if (currWidth >= currHeight) {
                            mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_DEFAULT);
                        } else {
                            mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_CENTER_CROP);
                        }
                    } else if (scaleMode == 1) {
                        mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_DEFAULT);
                    } else if (scaleMode == 2) {
                        mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_MATCH_PARENT);
                    } else if (scaleMode == 3) {
                        mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_CENTER_CROP);
                    }
                    // Each state event below is built only when a listener exists. A JSONException
                    // from put skips the rest of that state's handling through the outer catch.
                    if(this.listener != null){
                        JSONObject event = new JSONObject();
                        event.put("code", 6);
                        event.put("text", "播放");
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_PAUSED:
                    if(!mControlWrapper.isFullScreen()){
                        iv_play.setVisibility(VISIBLE);
                    }
                    L.e("STATE_PAUSED");
                    mLoadingProgress.setVisibility(View.GONE);
                    if(this.listener != null){
                        JSONObject event = new JSONObject();
                        event.put("code", 7);
                        event.put("text", "暂停");
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_PREPARING:
                    L.e("STATE_PREPARING");
                    mLoadingProgress.setVisibility(VISIBLE);
                    if(this.listener != null){
                        JSONObject event = new JSONObject();
                        event.put("code", 82);
                        event.put("text", "准备中");
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_PREPARED:
                    L.e("STATE_PREPARED");
                    mLoadingProgress.setVisibility(GONE);
                    // A variable declared in this case stays in scope for the cases below it in
                    // the same switch. Those cases reuse it but assign a new object first, because
                    // this assignment only runs in STATE_PREPARED.
                    JSONObject event = new JSONObject();
                    event.put("text", "开始播放");
                    if(bean != null){
                        event.put("vid",bean.getVid());
                        event.put("uid",bean.getUid());
                        event.put("url",bean.getUrl());
                    }
                    event.put("code", 20);
                    if(this.listener != null){
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_ERROR:
                    L.e("STATE_ERROR");
                    mLoadingProgress.setVisibility(GONE);
                    errorLayout.setVisibility(VISIBLE);
                    if(this.listener != null){
                        event = new JSONObject();
                        event.put("code", 9);
                        event.put("text", "网络错误");
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_BUFFERING:
                    L.e("STATE_BUFFERING");
                    mLoadingProgress.setVisibility(VISIBLE);
                    if(this.listener != null){
                        event = new JSONObject();
                        event.put("code", 81);
                        event.put("text", "缓冲中");
                        this.listener.onClick(event);
                    }
                    break;
                case ExoVideoView.STATE_BUFFERED:
                    L.e("STATE_BUFFERED");
                    mLoadingProgress.setVisibility(GONE);
                    if(this.listener != null){
                        event = new JSONObject();
                        event.put("code", 8);
                        event.put("text", "缓冲");
                        this.listener.onClick(event);
                    }

                    break;
                // Completion hides the lock and screenshot buttons and shows replay. The code 17
                // event carries the bean's vid, uid and url when the bean is set.
                case ExoVideoView.STATE_PLAYBACK_COMPLETED:
                    L.e("STATE_PLAYBACK_COMPLETED");
                    mLockButton.setVisibility(View.GONE);
                    mShotButton.setVisibility(View.GONE);
                    replayBtn.setVisibility(View.VISIBLE);
                    event = new JSONObject();
                    if(bean != null){
                        event.put("vid",bean.getVid());
                        event.put("uid",bean.getUid());
                        event.put("url",bean.getUrl());
                    }
                    event.put("text", "播放结束");
                    event.put("code", 17);
                    if(this.listener != null){
                        this.listener.onClick(event);
                    }
                    break;
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void setProgress(int duration, int position) {
        // Only the position is forwarded and the duration is ignored; with no listener set, this
        // method does nothing.
        if (mOnProcessListener != null) {
            mOnProcessListener.onProcessChanged(position);
        }
    }

    /**
     * 改变底部进度条的监听
     */
    public void setOnProcessListener(OnProcessListener onProcessListener) {
        mOnProcessListener = onProcessListener;
    }

    @Override
    public boolean onBackPressed() {
        // When locked, Back is used up here to show the controls and a hint. In fullscreen it
        // returns the result of stopFullScreen. Otherwise the superclass decides.
        if (isLocked()) {
            show();
            Toast.makeText(getContext(), R.string.dkplayer_lock_tip, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (mControlWrapper.isFullScreen()) {
            return stopFullScreen();
        }
        return super.onBackPressed();
    }

    /**
     * 进度条监听
     */
    public interface OnProcessListener {
        /**
         * Called from setProgress with the player's current position.
         */
        void onProcessChanged(int process);
    }

    public void showDlnaControlView() {
        // dlnaView is created in initView, so the check only matters for calls made before that.
        if (dlnaView != null) {
            dlnaView.dlnaShow();
        }
    }

    public void dlnaStop() {
        if (dlnaView != null) {
            dlnaView.stop();
        }
    }

    public void setSpeed(float speed) {
        // Does not change the player's rate; the value is applied when the next long press ends.
        this.speed = speed;
    }

    /**
     * 设置锁按钮的图标
     */
    public void setLockStyle(JSONObject object) {
        // Both icons load from the network only when both strings start with "http"; any other
        // pair, mixed ones included, is read through AssetUtil. If either bitmap is missing, the
        // button keeps its current drawable.
        if (mLockButton != null && object != null) {
            String startIcon = object.optString("unlock", "");
            String fullIcon = object.optString("lock", "");
            if (startIcon.startsWith("http") && fullIcon.startsWith("http")) {
                // Both downloads run off the main thread; the icons are set on it when both arrive.
                new HttpsTask(startIcon, fullIcon, (startIn, fullIn) -> {
                // A missing stream or one that cannot be decoded leaves the current icon as it is.
                if (startIn == null || fullIn == null) {
                    return;
                }
                Bitmap startBitmap = BitmapFactory.decodeStream(startIn);
                Bitmap fullBitmap = BitmapFactory.decodeStream(fullIn);
                if (startBitmap == null || fullBitmap == null) {
                    return;
                }
                mLockButton.setImageDrawable(initSelector(startBitmap, fullBitmap));
                }).execute();
            } else {
                // Both bitmaps must resolve; a null for either leaves the existing drawable.
                Bitmap startBitmap = AssetUtil.getInstance().getBitmap(startIcon);
                Bitmap fullBitmap = AssetUtil.getInstance().getBitmap(fullIcon);
                if (startBitmap == null || fullBitmap == null) {
                    return;
                }
                mLockButton.setImageDrawable(initSelector(startBitmap, fullBitmap));
            }
        }
    }

    /**
     * The shot icon is loaded by Glide from any source it accepts. A null or empty icon keeps the
     * current image.
     */
    public void setShotStyle(String icon) {
        if (mShotButton != null && icon != null && icon.length() > 0) {
            Glide.with(getContext()).load(icon).into(mShotButton);
        }
    }

    /**
     * The selected state must be added first. StateListDrawable uses the first state set that
     * matches, and the empty set matches every state, so in the other order the "full" bitmap
     * would never show.
     */
    private StateListDrawable initSelector(Bitmap start, Bitmap full) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(full));
        selector.addState(new int[]{}, new BitmapDrawable(start));
        return selector;
    }
}
