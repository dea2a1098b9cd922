/*
 * Embeds a configurable video player in a view that clips its children to a rounded rectangle, and
 * drives it from a JSON configuration passed to setVideoData. setVideoData picks the decoder,
 * creates mVideoView and calls fixPlay, which builds the playlist from "data", wires the title,
 * bottom, danmaku and controller components and plays the item at "index". The navigation and
 * playback methods read mBeans, mConfig and that mVideoView, so setVideoData has to run first.
 * Each item goes through playStart, which may first show a pre-roll video ad from "vad", and then
 * start, which attaches the image ad, danmaku and default controls, sets the URL and can begin
 * playback. User actions reach the inherited listener as JSONObjects tagged with a numeric "code".
 */
package com.gardavex.oxeplayer;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.ModuleUtil;
import com.gardavex.oxeplayer.util.PIPManager;
import com.gardavex.oxeplayer.view.StandardVideoController;
import com.gardavex.oxeplayer.view.component.AdImageView;
import com.gardavex.oxeplayer.view.component.AdVideoView;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.gardavex.oxeplayer.view.component.TitleView;
import com.gardavex.oxeplayer.view.component.VodControlView;
import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.OxVideoView;
import com.ox.player.exo.ijk.IjkPlayerFactory;
import com.ox.player.exo.ijk.IjkVideoView;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.player.exo.player.VideoInfoModel;
import com.ox.player.exo.player.VideoViewConfig;
import com.ox.player.exo.player.VideoViewManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills and reads the inherited mVideoView and listener; most public overrides forward straight to
 * mVideoView, bottomView, titleView, danmakuView or mController.
 */
public class FixPlayView extends OxVideoView {
    /**
     * Playlist built by fixPlay from the config's "data" array; addDataBefore replaces it,
     * addDataAfter appends to it, insertDataBefore prefixes it and updateData overwrites single
     * entries.
     */
    private java.util.List<VideoInfoModel> mBeans;
    private JSONObject mConfig;
    private Context mContext;
    /**
     * Read from the config with a default of true; the bottom view, title view and
     * toggleFullScreen all receive its negation, not the value itself.
     */
    private boolean forceDeviceOrientation;
    /**
     * Holds the index one past the item now playing, so the current item is mCurPos - 1. Every
     * navigation path keeps this: after starting on index 2, mCurPos is 3, and next() then reads
     * index 3 directly.
     */
    private int mCurPos;
    private JSONArray mStyles;
    private PIPManager mPIPManager;
    /**
     * Corner radius used by dispatchDraw; the default of 0 gives a plain rectangular clip.
     */
    private int radius = 0;
    private boolean openCache;
    /**
     * When true, picking an episode or rate in the bottom view immediately restarts playback with
     * the chosen item; when false only mCurPos and the event change.
     */
    private boolean selectAutoPlay;
    /**
     * These components are created once per view (field initializers run after the super
     * constructor, so getContext() is available) and reused for every item; start adds them back
     * each time after removeAllControlComponent has cleared the controller.
     */
    private StandardVideoController mController = new StandardVideoController(getContext());
    private BottomView bottomView = new BottomView(getContext());
    private TitleView titleView = new TitleView(getContext());
    private MDanmakuView danmakuView = new MDanmakuView(getContext());

    /**
     * The pre-roll video ad for the item being started; playStart releases and replaces it. It is
     * not cleared when the ad finishes, so pause(), start() and adSkip() keep forwarding to the
     * last one created.
     */
    private AdVideoView adControlView;


    /**
     * Clips all children, including the video surface, to a rounded rectangle of the view's
     * measured size before they draw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on every draw so it follows size changes and the radius read in
        // setVideoData.
        Path path = new Path();
        RectF rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // From API 28 the platform rejects Region.Op values other than intersect and difference,
        // so the single-argument clipPath, which intersects, is used there and REPLACE only on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        super.dispatchDraw(canvas);
    }

    public FixPlayView(Context context) {
        super(context);
        // Each constructor hands the context to the AssetUtil singleton and takes the shared
        // PIPManager instance used by showFloatView and hideFloatView.
        AssetUtil.getInstance().setContext(getContext());
        mPIPManager = PIPManager.getInstance();
    }

    public FixPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AssetUtil.getInstance().setContext(getContext());
        mPIPManager = PIPManager.getInstance();
    }

    public FixPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        AssetUtil.getInstance().setContext(getContext());
        mPIPManager = PIPManager.getInstance();

    }


    /**
     * Builds the playlist, wires the controller and overlays, then plays the item at "index".
     * mConfig, mContext and mStyles must already be set, which setVideoData does before calling
     * this.
     */
    private void fixPlay(boolean isLive) {

        // Every display option below falls back to its default when the key is missing, so a
        // config holding only "data" still plays with all controls shown and looping off.
        forceDeviceOrientation = mConfig.optBoolean("forceDeviceOrientation", true);
        boolean isShowProcess = mConfig.optBoolean("showBottomProcess", true);
        boolean showSelect = mConfig.optBoolean("showSelect", true);
        boolean showSpeed = mConfig.optBoolean("showSpeed", true);
        boolean statusBarHidden = mConfig.optBoolean("statusBarHidden", true);
        boolean showSnapshot = mConfig.optBoolean("showSnapshot", true);
        boolean smallGestureSlide = mConfig.optBoolean("smallGestureSlide", true);
        boolean fullGestureSlide = mConfig.optBoolean("fullGestureSlide", true);
        boolean loop = mConfig.optBoolean("loop", false);
        int scaleMode = mConfig.optInt("scaleMode", 0);
        // The scale mode is stored in AssetUtil rather than on this view, so other components can
        // read it from there.
        AssetUtil.getInstance().setScaleMode(scaleMode);
        selectAutoPlay = mConfig.optBoolean("selectAutoPlay", true);
        JSONObject seekbarStyle = mConfig.optJSONObject("seekbarStyle");
        JSONObject fullSmallIcon = mConfig.optJSONObject("fullSmallIcon");
        JSONObject playIcon = mConfig.optJSONObject("playIcon");
        JSONObject lockIcon = mConfig.optJSONObject("lockIcon");
        String shotIcon = mConfig.optString("shotIcon", "");
        String nextIcon = mConfig.optString("nextIcon", "");
        boolean showShot = mConfig.optBoolean("showShot", true);
        boolean showLock = mConfig.optBoolean("showLock", true);
        String failText = mConfig.optString("failText", "");
        mVideoView.setLooping(loop);

        // Parses the "data" array into VideoInfoModel items; isLive is the top-level "isLive" flag
        // that setVideoData passes in.
        mBeans = ModuleUtil.getfixdList(mConfig.optJSONArray("data"), isLive);


        mVideoView.setVideoController(mController);
        // "index" picks the starting item and must lie inside the parsed list; an empty list or an
        // index past its end makes the get below throw.
        mCurPos = mConfig.optInt("index", 0);

        // bean is captured as final by the listeners set up here, so the progress and bottom-view
        // action events keep reporting this starting item's vid and uid even after next, prev or a
        // selection changes the item.
        final VideoInfoModel bean = mBeans.get(mCurPos);

        bottomView.mIsShowBottomProgress = isShowProcess;
        bottomView.setData(mBeans, mCurPos);
        bottomView.setStyles(mStyles);
        bottomView.setShowSnapshot(showSnapshot);
        titleView.setStyles(mStyles);
        bottomView.showSelect(showSelect);
        bottomView.showSpeed(showSpeed);
        // Keeps the danmaku timeline in step with the progress bar, but only after the danmaku
        // view reports ready; seeks made before that are not replayed.
        bottomView.setOnProgressSeekListener(new VodControlView.OnProgressSeekListener() {
            @Override
            public void onChange(long progress) {
                if (danmakuView != null && danmakuView.isViewReady()) {
                    danmakuView.seekTo(progress);
                }
            }
        });

        mController.setEnableInFull(fullGestureSlide);
        mController.setEnableInNormal(smallGestureSlide);
        mController.setLockStyle(lockIcon);
        mController.setShotStyle(shotIcon);
        mController.showShot(showShot);
        mController.showLock(showLock);
        mController.setFailText(failText);
        // The bottom view gets the inverse of forceDeviceOrientation; the title view gets the same
        // inverse in start, and toggleFullScreen in enterFullScreen and exitFullScreen.
        bottomView.setForceDeviceOrientation(!forceDeviceOrientation);

        bottomView.setProgressStyle(seekbarStyle);
        bottomView.setFullStyle(fullSmallIcon);
        bottomView.setPlayStyle(playIcon);
        bottomView.setNextStyle(nextIcon);
        // Speed picked in the bottom view goes to the controller, not straight to mVideoView.
        bottomView.setOnSpeedListener(new BottomView.OnSpeedListener() {
            @Override
            public void onSpeedChange(float speed) {
                mController.setSpeed(speed);
            }
        });
        // Reports playback progress as code 1 with the position the controller passes in, plus the
        // captured starting item's vid, uid and url. JSONException from put is swallowed, so a
        // failed event is dropped silently.
        mController.setOnProcessListener(new StandardVideoController.OnProcessListener() {
            @Override
            public void onProcessChanged(int process) {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("vid", bean.getVid());
                    jsonObject.put("uid", bean.getUid());
                    jsonObject.put("url", bean.getUrl());
                    jsonObject.put("position", process);
                    jsonObject.put("code", 1);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }

                } catch (JSONException e) {

                }

            }
        });

        // Selecting an entry sets mCurPos to pos + 1 to keep the one-past invariant and reports
        // code 11 with the chosen index. Playback restarts through start, not playStart, so the
        // "vad" pre-roll is not shown for a selected item.
        bottomView.setOnRateSwitchListener(new BottomView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel model, int pos) {
                mCurPos = pos + 1;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("vid", model.getVid());
                    jsonObject.put("uid", model.getUid());
                    jsonObject.put("url", model.getUrl());
                    jsonObject.put("index", pos);
                    jsonObject.put("code", 11);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }

                } catch (JSONException e) {

                }
                if (selectAutoPlay) {
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    start(model);
                }

            }
        });
        // Routes danmaku settings by "what": 1 is opacity, 2 is maximum lines, 3 is text size and
        // 4 is scroll speed; any other value is ignored.
        bottomView.setOnSeekListener(new BottomView.OnSeekListener() {
            @Override
            public void onChange(int what, int pos) {
                if (what == 1) {
                    // pos is a percentage, so 50 gives an alpha of 0.5f.
                    danmakuView.setAlpha(pos / 100.0f);
                } else if (what == 2) {
                    danmakuView.setMaximumLines(pos, bottomView.getHeight());
                } else if (what == 4) {
                    // Levels 1 to 5 map to speeds 2.4f, 1.8f, 1.2f, 0.8f and 0.6f, falling as the
                    // level rises; a level outside 1 to 5 leaves the speed unchanged.
                    if (pos == 1) {
                        danmakuView.setScrollSpeed(2.4f);
                    } else if (pos == 2) {
                        danmakuView.setScrollSpeed(1.8f);
                    } else if (pos == 3) {
                        danmakuView.setScrollSpeed(1.2f);
                    } else if (pos == 4) {
                        danmakuView.setScrollSpeed(0.8f);
                    } else if (pos == 5) {
                        danmakuView.setScrollSpeed(0.6f);
                    }
                } else if (what == 3) {
                    // Levels 1 to 5 map to text scales 0.6f up to 2.4f, the reverse of the
                    // scroll-speed table; other levels leave the size unchanged.
                    if (pos == 1) {
                        danmakuView.setTextSize(0.6f);
                    } else if (pos == 2) {
                        danmakuView.setTextSize(0.8f);
                    } else if (pos == 3) {
                        danmakuView.setTextSize(1.2f);
                    } else if (pos == 4) {
                        danmakuView.setTextSize(1.8f);
                    } else if (pos == 5) {
                        danmakuView.setTextSize(2.4f);
                    }
                }
            }
        });

        // Moves to the item chosen by the bottom view's next button and keeps mCurPos one past it;
        // like selection, it skips the pre-roll by calling start and only plays when
        // selectAutoPlay is on.
        bottomView.setOnNextListener(new BottomView.OnNextListener() {
            @Override
            public void onNextChange(VideoInfoModel model, int pos) {
                mCurPos = pos + 1;
                if (selectAutoPlay) {
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    start(model);
                }
            }
        });


        // Adds the starting item's vid and uid into the object the bottom view built, changing
        // that object in place, and then forwards it.
        bottomView.setOnActionListener(new OnActionListener() {
            @Override
            public void onClick(JSONObject object) {
                try {
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {

                }
            }
        });
        // Title view actions go to the listener unchanged, with no vid or uid added.
        titleView.setOnActionListener(new OnActionListener() {
            @Override
            public void onClick(JSONObject object) {
                if (listener != null) {
                    listener.onClick(object);
                }
            }
        });
        // Moves mCurPos one past the starting item: with "index" 0 it becomes 1, so next() will
        // read index 1.
        mCurPos++;
        // Inserting at index 0 puts the video surface beneath every other child, so overlays added
        // later draw on top of it.
        addView(mVideoView, 0);
        playStart(bean);
        // The system bar is shown only when the config sets "statusBarHidden" to false.
        if (!statusBarHidden) {
            mVideoView.showSysBar();
        }
    }

    /**
     * Starts an item, first showing the configured pre-roll video ad when there is one, and calls
     * start(bean) once the ad is finished, skipped or absent.
     */
    private void playStart(final VideoInfoModel bean) {
        // Stops the previous item and clears every control component, so start can add a fresh set
        // for this item.
        mVideoView.release();
        mController.removeAllControlComponent();
        final JSONObject adVideo = mConfig.optJSONObject("vad");
        // The ad is shown only when "vad" is a non-empty object, its "isShow" is true and its
        // "url" is non-empty; each other case goes straight to start(bean).
        if (adVideo != null && adVideo.length() > 0) {

            boolean isShow = adVideo.optBoolean("isShow", false);
            boolean isShowSkip = adVideo.optBoolean("isShowSkip", true);
            String type = adVideo.optString("type", "video");
            // Type defaults to "video", duration to 10 and the skip button to shown; these are
            // passed to AdVideoView.play unchanged.
            int time = adVideo.optInt("duration", 10);
            if (isShow) {
                // Any earlier ad view is released before a new one is made, so only one pre-roll
                // exists at a time.
                if (adControlView != null) {
                    adControlView.release();
                    adControlView = null;
                }
                String ad1Path = adVideo.optString("url", "");
                if (ad1Path != null && ad1Path.length() > 0) {
                    adControlView = new AdVideoView(mContext);
                    boolean showBack = mConfig.optBoolean("showBack", true);
                    if (showBack) {
                        adControlView.showBack();
                    }
                    // Click, skip-tap and time-tap events carry the "vad" object and the item's
                    // vid and uid with codes 2, 14 and 15; back and detail send only text with
                    // codes 0 and 12.
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ad1", adVideo);
                                jsonObject.put("vid", bean.getVid());
                                jsonObject.put("uid", bean.getUid());
                                jsonObject.put("text", "vad点击返回");
                                jsonObject.put("code", 2);
                                if (listener != null) {
                                    listener.onClick(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        // After reporting code 14, the ad is dropped by releasing the player and
                        // clearing the components, and the main item then starts.
                        @Override
                        public void onSkipAd() {

                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ad1", adVideo);
                                jsonObject.put("vid", bean.getVid());
                                jsonObject.put("uid", bean.getUid());
                                jsonObject.put("text", "Skip点击返回");
                                jsonObject.put("code", 14);
                                if (listener != null) {
                                    listener.onClick(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        // When the ad ends by itself the main item starts without sending an
                        // event.
                        @Override
                        public void onComplete() {
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        // Carries no vid or uid, unlike the other ad events.
                        @Override
                        public void onBack() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("text", "返回按钮点击");
                                jsonObject.put("code", 0);
                                if (listener != null) {
                                    listener.onClick(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void detail() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("text", "广告详情按钮点击");
                                jsonObject.put("code", 12);
                                if (listener != null) {
                                    listener.onClick(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        // Same transition as onComplete; no event is sent for it.
                        @Override
                        public void onSkip() {
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        // Only reports code 15; playback and the ad are left running.
                        @Override
                        public void onTimeClick() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ad1", adVideo);
                                jsonObject.put("vid", bean.getVid());
                                jsonObject.put("uid", bean.getUid());
                                jsonObject.put("text", "Skip点击返回");
                                jsonObject.put("code", 15);
                                if (listener != null) {
                                    listener.onClick(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    });
                    // The ad is added as a control component before play, so it sits inside the
                    // controller's overlay while it runs.
                    mController.addControlComponent(adControlView);
                    adControlView.play(ad1Path, isShowSkip, type, time);
                } else {
                    start(bean);
                }

            } else {
                start(bean);
            }
        } else {
            start(bean);
        }


    }


    /**
     * Attaches the overlays for bean, points mVideoView at its URL and, when "autoPlay" is true
     * (the default), starts playback and reports code 20. It differs from the public no-argument
     * start(), which only resumes the player and the ad.
     */
    private void start(final VideoInfoModel bean) {
        boolean isAutoStart = mConfig.optBoolean("autoPlay", true);

        // The image ad is added only when "ad" is a non-empty object with "isShow" true; a click
        // reports code 3 with the whole "ad" object.
        JSONObject adObject = mConfig.optJSONObject("ad");
        if (adObject != null && adObject.length() > 0) {
            boolean isShow = adObject.optBoolean("isShow", false);
            final JSONObject adImage = adObject;
            if (isShow) {
                // This local view shadows the adControlView field, so the image ad is not
                // reachable from pause(), start() or adSkip().
                AdImageView adControlView = new AdImageView(mContext);
                adControlView.setAdImage(adImage);
                adControlView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("text", " 点击返回");
                            jsonObject.put("vid", bean.getVid());
                            jsonObject.put("uid", bean.getUid());
                            jsonObject.put("ad", adImage);
                            jsonObject.put("code", 3);
                            if (listener != null) {
                                listener.onClick(jsonObject);
                            }
                        } catch (JSONException e) {

                        }
                    }
                });

                mController.addControlComponent(adControlView);
            }
        }

        String title = bean.getTitle();
        boolean isLive = bean.isLive();
        String path = bean.getUrl();
        titleView.setTitle(title);
        // The title view gets the inverse of forceDeviceOrientation, as the bottom view does in
        // fixPlay.
        titleView.setForceDeviceOrientation(!forceDeviceOrientation);
        // The title view's two buttons report codes 24 and 25 with the current item's vid and uid.
        titleView.setOnSkipListener(new TitleView.OnSkipListener() {
            @Override
            public void onCloseClick() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "画中画点击关闭");
                    jsonObject.put("vid", bean.getVid());
                    jsonObject.put("uid", bean.getUid());
                    jsonObject.put("code", 24);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onSkipClick() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "画中画返回");
                    jsonObject.put("vid", bean.getVid());
                    jsonObject.put("uid", bean.getUid());
                    jsonObject.put("code", 25);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {

                }
            }
        });

        // The title view is seeded with the player's current loop flag and scale type, and its
        // loop toggle writes back to mVideoView.
        titleView.setLoopState(mVideoView.mIsLooping);
        titleView.setScreenType(mVideoView.mCurrentScreenScaleType);
        titleView.setLoopListener(new TitleView.LoopListener() {
            @Override
            public void onClick(boolean loop) {
                mVideoView.setLooping(loop);
            }
        });
        // Toggling danmaku shows or hides both the danmaku layer and the bottom view's panel
        // together, then reports code 5 with the new state.
        bottomView.setDunListener(new BottomView.DanmakuListener() {
            @Override
            public void onClick(boolean isOpen) {
                if (isOpen) {
                    danmakuView.show();
                    bottomView.showPan();
                } else {
                    danmakuView.hide();
                    bottomView.hidePan();
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "弹幕开启状态");
                    jsonObject.put("vid", bean.getVid());
                    jsonObject.put("uid", bean.getUid());
                    jsonObject.put("isOpen", isOpen);
                    jsonObject.put("code", 5);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {

                }

            }
        });

        // Components are added in this order on every start: image ad (if any), danmaku, then the
        // controller's defaults for title and bottom views.
        mController.addControlComponent(danmakuView);
        mController.addDefaultControlComponent(titleView, isLive, bottomView, mConfig, bean, listener);

        // With "hideControl" true every component added above is removed again, including the
        // image ad and danmaku layer, leaving only the video.
        boolean hideControl = mConfig.optBoolean("hideControl", false);
        if (hideControl) {
            mController.removeAllControlComponent();
        }

        // Request headers from the item are used when present; otherwise the URL is set alone.
        if (bean.getHeaders() != null) {
            mVideoView.setUrl(path, bean.getHeaders());
        } else {
            mVideoView.setUrl(path);
        }
        // When "autoPlay" is false the URL is only set and nothing plays until start() is called;
        // code 20 is sent only on the autoplay path.
        if (isAutoStart) {
            start();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", "开始播放");
                jsonObject.put("vid", bean.getVid());
                jsonObject.put("uid", bean.getUid());
                jsonObject.put("code", 20);
                if (listener != null) {
                    listener.onClick(jsonObject);
                }
            } catch (JSONException e) {

            }
        }
    }


    /**
     * Entry point: stores the config, selects the decoder, creates mVideoView, applies player
     * options and then calls fixPlay. Calling it again replaces mVideoView with a new instance and
     * adds that one at index 0 as well.
     */
    @Override
    public void setVideoData(JSONObject root) {
        mConfig = root;
        String appId = root.optString("appId", "");
        // Asset paths resolve under "apps/<appId>/www"; for example an appId of "a1" gives
        // "apps/a1/www".
        String baseUrl = "apps/" + appId + "/www";
        AssetUtil.getInstance().setBaseUrl(baseUrl);

        // coreType 0, the default, selects the Ijk-based factory and view; any other value selects
        // the Exo-based pair. The config is set on VideoViewManager before the view is created.
        int coreType = root.optInt("coreType", 0);//默认ijk
        if (coreType == 0) {
            VideoViewConfig config = VideoViewConfig.newBuilder()//使用使用IjkPlayer解码
                    .setPlayerFactory(IjkPlayerFactory.create())
                    .setEnableOrientation(false)
                    .build();
            VideoViewManager.setConfig(config);
            mVideoView = new IjkVideoView(getContext());
        } else {
            VideoViewConfig config = VideoViewConfig.newBuilder()
                    .setPlayerFactory(ExoMediaPlayerFactory.create())
                    .setEnableOrientation(false)
                    .build();
            VideoViewManager.setConfig(config);
            mVideoView = new ExoVideoView(getContext());
        }

        boolean enableMediaCodec = mConfig.optBoolean("enableMediaCodec", false);
        boolean enableSound = mConfig.optBoolean("enableSoundtouch", false);

        mVideoView.setEnableMediaCodec(enableMediaCodec);
        mVideoView.setEnableSoundtouch(enableSound);
        // Accurate seeking is always enabled, whatever the config says.
        mVideoView.setEnableAccurateSeek(true);

        // Read before fixPlay, so the first draw already uses the configured corner radius.
        radius = mConfig.optInt("radius", 0);
        openCache = mConfig.optBoolean("openCache", false);
        boolean isLive = mConfig.optBoolean("isLive", false);
        mContext = getContext();
        mStyles = mConfig.optJSONArray("styles");
        mVideoView.setCacheEnabled(openCache);
        // fixPlay reads mContext and mStyles, which are set just above, so these assignments must
        // stay before this call.
        fixPlay(isLive);
    }

    /**
     * Plays the item after the current one, or shows a toast when the current one is last. With a
     * single-item list it replays item 0 and leaves mCurPos as it was.
     */
    @Override
    public void next() {
        if (mBeans.size() > 1) {
            // mCurPos is already the next item's index: with 5 items and item 3 playing, mCurPos
            // is 4, so item 4 plays and mCurPos becomes 5; pressing next again fails the check
            // because 5 > 4.
            if (mCurPos <= mBeans.size() - 1) {
                VideoInfoModel bean = mBeans.get(mCurPos);
                bottomView.setData(mBeans, mCurPos);
                mCurPos++;
                mVideoView.release();
                mController.removeAllControlComponent();
                // Goes through playStart, so the "vad" pre-roll can show before each next item.
                playStart(bean);
            } else {
                Toast.makeText(getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }

        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            mVideoView.release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    /**
     * Plays the item before the current one, or shows a toast at the start of the list. Unlike
     * next, it calls start directly, so no pre-roll ad is shown; a single-item list replays item
     * 0.
     */
    @Override
    public void prev() {
        if (mBeans.size() > 1) {
            // mCurPos points one past the current item, so the previous one is mCurPos - 2
            if (mCurPos <= mBeans.size() && mCurPos - 2 >= 0) {
                VideoInfoModel bean = mBeans.get(mCurPos - 2);
                bottomView.setData(mBeans, mCurPos - 2);
                mCurPos--;
                mVideoView.release();
                mController.removeAllControlComponent();
                start(bean);
            } else {
                Toast.makeText(getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }

        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            mVideoView.release();
            mController.removeAllControlComponent();
            start(bean);

        }
    }

    /**
     * Jumps to index and sets mCurPos to index + 1; an index outside the list is ignored without
     * feedback. A single-item list always replays item 0, whatever index is given.
     */
    @Override
    public void playIndex(int index) {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() && index >= 0 && index < mBeans.size()) {
                VideoInfoModel bean = mBeans.get(index);
                bottomView.setData(mBeans, index);
                mCurPos = index + 1;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(bean);
            }
        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            mVideoView.release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    /**
     * True only while mVideoView reports full-screen mode.
     */
    @Override
    public boolean isFull() {
        if (mVideoView.isFullScreen()) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same volume to the left and right channels.
     */
    @Override
    public void setVolume(float volume) {
        mVideoView.setVolume(volume, volume);
    }

    @Override
    public void setMuted(boolean flag) {
        mVideoView.setMute(flag);
    }

    @Override
    public void setSpeed(float speed) {
        mVideoView.setSpeed(speed);
    }

    @Override
    public float getSpeed() {
        return mVideoView.getSpeed();
    }

    /**
     * toggleFullScreen flips the mode, so the isFullScreen checks here and in exitFullScreen make
     * each call a no-op when already in the requested mode.
     */
    @Override
    public void enterFullScreen() {
        if (bottomView != null && !mVideoView.isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    @Override
    public void exitFullScreen() {
        if (bottomView != null && mVideoView.isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    /**
     * Pauses the main player and the stored pre-roll ad, if one was ever created.
     */
    @Override
    public void pause() {
        mVideoView.pause();
        if (adControlView!=null){
            adControlView.pause();
        }
    }


    /**
     * Resumes the main player and any stored pre-roll ad together; start(bean) calls this for
     * autoplay.
     */
    @Override
    public void start() {
        mVideoView.start();
        if (adControlView!=null){
            adControlView.start();
        }
    }

    @Override
    public void resume() {
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    /**
     * Releases the ad and the player; the ad field is not set to null, so later pause() or start()
     * calls still reach the released ad view.
     */
    @Override
    public void stop() {
        if (adControlView!=null){
            adControlView.release();
        }
        mVideoView.pause();
        mVideoView.release();
    }

    /**
     * Replays the current item through playIndex: with mCurPos 3, item 2 restarts, including its
     * pre-roll ad.
     */
    @Override
    public void replay() {
       playIndex(mCurPos - 1);
    }

    @Override
    public long duration() {
        return mVideoView.getDuration();
    }

    @Override
    public void seekTo(long ms) {
        mVideoView.seekTo(ms);
    }

    @Override
    public long position() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void hideLiveControlls() {

    }

    @Override
    public void showLiveControlls() {

    }

    @Override
    public void sendLiveMessage(JSONObject object) {

    }

    @Override
    public void sendLiveMembers(JSONObject object) {

    }

    @Override
    public void sendLiveGift(JSONObject object) {

    }

    @Override
    public void hongbaoAction(int action) {

    }

    @Override
    public void sendLiveDanmaku(JSONObject object) {

    }

    @Override
    public void setHBProgress(int progress) {

    }

    @Override
    public void stopFresh() {

    }

    @Override
    public void closeGiftPanel() {

    }

    @Override
    public void updateUserInfo(JSONObject jsonObject) {

    }

    /**
     * Delegates to the player's own screenshot.
     */
    @Override
    public Bitmap screenShot() {
        return mVideoView.doScreenShot();
    }

    /**
     * Replaces the whole playlist with the parsed "data" items, parsed as non-live; mCurPos is not
     * changed, so it now points into the new list.
     */
    @Override
    public void addDataBefore(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("data");
        java.util.List<VideoInfoModel> beans = ModuleUtil.getfixdList(jsonArray, false);
        updateAll(beans);
    }

    /**
     * Appends the parsed items at the end; mCurPos stays valid because earlier indices do not
     * move.
     */
    @Override
    public void addDataAfter(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("data");
        java.util.List<VideoInfoModel> beans = ModuleUtil.getfixdList(jsonArray, false);
        if (mBeans.size() > 0 && mBeans != null) {
            mBeans.addAll(mBeans.size(), beans);
        }
    }

    /**
     * Prefixes the parsed items and sets mCurPos from the caller's "index", so the caller must
     * pass the current item's new position. With item 2 playing and 3 items inserted, passing 5
     * sets mCurPos to 6.
     */
    @Override
    public void insertDataBefore(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("data");
        int index = data.optInt("index", 0);
        List<VideoInfoModel> beans = ModuleUtil.getfixdList(jsonArray, false);
        if (mBeans.size() > 0 && mBeans != null) {
            mBeans.addAll(0, beans);
            mCurPos = index + 1;
        }
    }

    @Override
    public void openDanmaku() {
        // Opening and closing danmaku go through the bottom view's own click handling rather than
        // touching danmakuView directly.
        bottomView.dunmakuClick(true);
    }

    @Override
    public void closeDanmaku() {
        bottomView.dunmakuClick(false);
    }

    @Override
    public void showVipView() {
        bottomView.showVipView();
    }

    @Override
    public void hideVipView() {
        bottomView.hideVipView();
    }

    /**
     * Skips the stored pre-roll ad; the image ad is not affected.
     */
    @Override
    public void adSkip() {
        if (adControlView!=null){
            adControlView.skip();
        }
    }

    /**
     * Builds a non-live item from the nested "data" object and overwrites the entry at the
     * top-level "index"; the item's quality is read from the nested object's own "index" key.
     */
    @Override
    public void updateDataAtIndex(JSONObject data) {
        int index = data.optInt("index", 0);
        JSONObject videoJson = data.optJSONObject("data");
        String vid = videoJson.optString("vid", "");
        String uid = videoJson.optString("uid", "");
        String title = videoJson.optString("title", "");
        String thumb = videoJson.optString("thumb", "");
        String url = videoJson.optString("url", "");
        int screenScale = videoJson.optInt("screenScale", 0);
        String quality = videoJson.optString("index", "");
        VideoInfoModel beans = new VideoInfoModel(title, thumb, url, false, screenScale, quality, vid, uid);
        updateData(index, beans);
    }


    /**
     * An index past the end is ignored; the list size never changes here.
     */
    private void updateData(int index, VideoInfoModel bean) {
        if (mBeans.size() - 1 >= index) {
            mBeans.set(index, bean);
        }
    }

    /**
     * Replaces the reference; later appends and inserts then change the list passed in.
     */
    private void updateAll(java.util.List<VideoInfoModel> beans) {
        this.mBeans = beans;
    }

    /**
     * Routes a component by "type": "more" goes to the title view, "select" and "speed" to the
     * bottom view's dedicated adders, and any other type to its generic adder. The bottomView
     * check guards the title route too.
     */
    @Override
    public void addComponent(JSONObject data) {
        if (bottomView != null) {
            try {
                String type = data.optString("type", "");
                if (type.equals("more")) {
                    titleView.addComponent(data);
                } else if (type.equals("select")) {
                    bottomView.addSelectComponent(data);
                } else if (type.equals("speed")) {
                    bottomView.addSpeedComponent(data);
                } else {
                    bottomView.addComponent(data);
                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Uses the same routing as addComponent, so updating and adding a component behave the same.
     */
    public void updateComponent(JSONObject object) {
        if (bottomView != null) {
            try {
                String type = object.optString("type", "");
                if (type.equals("more")) {
                    titleView.addComponent(object);
                } else if (type.equals("select")) {
                    bottomView.addSelectComponent(object);
                } else if (type.equals("speed")) {
                    bottomView.addSpeedComponent(object);
                } else {
                    bottomView.addComponent(object);
                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Returns the controller's lock state, or false when no controller exists.
     */
    public boolean isLock() {
        if (mController != null) {
            return mController.isLocked();
        }
        return false;
    }

    @Override
    public void showSelectView() {
        if (bottomView != null) {
            bottomView.showSelectView();
        }
    }

    @Override
    public void showDlnaView() {
        if (titleView != null) {
            titleView.showDlnaView();
        }
    }

    @Override
    public void showSpeedView() {
        if (bottomView != null) {
            bottomView.showSpeedView();
        }
    }

    /**
     * Labels 0 to 4 open the episode, speed, definition, more and DLNA panels; other labels do
     * nothing.
     */
    @Override
    public void showLabel(int label) {
        if (label == 0) {
            if (bottomView != null) {
                bottomView.showSelectView();
            }
        } else if (label == 1) {
            if (bottomView != null) {
                bottomView.showSpeedView();
            }
        } else if (label == 2) {
            if (bottomView != null) {
                bottomView.showDefinitionView();
            }
        } else if (label == 3) {
            if (titleView != null) {
                titleView.showMoreMenu();
            }
        } else if (label == 4) {
            if (titleView != null) {
                titleView.showDlnaView();
            }
        }

    }

    /**
     * Same label numbers as showLabel, except 2, which has no branch here and does nothing.
     */
    @Override
    public void hideLabel(int label) {
        if (label == 0) {
            if (bottomView != null) {
                bottomView.hideSelectView();
            }
        } else if (label == 1) {
            if (bottomView != null) {
                bottomView.hideSpeedView();
            }
        } else if (label == 3) {
            if (titleView != null) {
                titleView.hideMoreMenu();
            }
        } else if (label == 4) {
            if (titleView != null) {
                titleView.hideDlnaMenu();
            }
        }
    }

    @Override
    public void showDlnaControlView() {
        if (mController != null) {
            mController.showDlnaControlView();
        }
    }

    /**
     * Describes the item at mCurPos - 1, the one now playing, with its index, vid and url; a
     * JSONException leaves the object partly filled.
     */
    @Override
    public JSONObject getCurrentItem() {
        JSONObject jsonObject = new JSONObject();
        try {
            VideoInfoModel bean = mBeans.get(mCurPos - 1);
            jsonObject.put("currentIndex", mCurPos - 1);
            jsonObject.put("vid", bean.getVid());
            jsonObject.put("url", bean.getUrl());
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    @Override
    public void dlnaStop() {
        if (mController != null) {
            mController.dlnaStop();
        }
    }

    /**
     * Switches both bars to their small-window layout; showFloatView calls this before handing the
     * video to the floating window.
     */
    public void enterTinyWindow() {
        if (titleView != null) {
            titleView.enterTinyWindow();
        }
        if (bottomView != null) {
            bottomView.enterTinyWindow();
        }

    }

    public void exitTinyWindow() {
        if (titleView != null) {
            titleView.exitTinyWindow();
        }
        if (bottomView != null) {
            bottomView.exitTinyWindow();
        }
    }

    @Override
    public void clearDanmaku() {
        if (danmakuView != null) {
            danmakuView.removeAllLiveDanmakus();
        }
    }

    @Override
    public void dmSeekTo(long time) {
        if (danmakuView != null) {
            danmakuView.seekTo(time);
        }
    }

    /**
     * Passes the "list" array to the danmaku view together with a fixed value of 1000.
     */
    @Override
    public void addDanmakuList(JSONObject data) {
        if (danmakuView != null) {
            JSONArray jsonArray = data.optJSONArray("list");
            danmakuView.addDanmakuList(jsonArray, 1000);
        }
    }

    /**
     * Resumes playback and makes the view visible; hidePlay pauses and removes it from layout with
     * GONE.
     */
    public void showPlay() {
        start();
        setVisibility(View.VISIBLE);
    }

    public void hidePlay() {
        pause();
        setVisibility(View.GONE);
    }

    /**
     * Indices 1, 2 and 3 select default, center-crop and match-parent scaling, using
     * ExoVideoView's constants for whichever player is in use; other indices leave the scale
     * unchanged.
     */
    @Override
    public void setScreenScaleType(int index) {
        if (index == 1) {
            mVideoView.setScreenScaleType(ExoVideoView.SCREEN_SCALE_DEFAULT);
        } else if (index == 2) {
            mVideoView.setScreenScaleType(ExoVideoView.SCREEN_SCALE_CENTER_CROP);
        } else if (index == 3) {
            mVideoView.setScreenScaleType(ExoVideoView.SCREEN_SCALE_MATCH_PARENT);
        }
    }

    /**
     * Same type routing as addComponent, applied to one style object.
     */
    @Override
    public void addStyle(JSONObject json) {
        if (bottomView != null) {
            try {
                String type = json.optString("type", "");
                if (type.equals("more")) {
                    titleView.addComponent(json);
                } else if (type.equals("select")) {
                    bottomView.addSelectComponent(json);
                } else if (type.equals("speed")) {
                    bottomView.addSpeedComponent(json);
                } else {
                    bottomView.addComponent(json);
                }

            } catch (JSONException e) {

            }
        }
    }


    /**
     * Applies each object in "data" with the same type routing as addComponent; an empty or
     * missing array does nothing.
     */
    @Override
    public void updateStyles(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);

                    String type = json.optString("type", "");
                    if (type.equals("more")) {
                        titleView.addComponent(json);
                    } else if (type.equals("select")) {
                        bottomView.addSelectComponent(json);
                    } else if (type.equals("speed")) {
                        bottomView.addSpeedComponent(json);
                    } else {
                        bottomView.addComponent(json);
                    }
                }

            }
        } catch (JSONException e) {

        }
    }

    /**
     * With overlay permission, shrinks the bars, moves mVideoView into the PIP manager's floating
     * window at the given offsets, and resumes it. Without permission, it opens the system
     * overlay-permission screen for this package and does not float.
     */
    @Override
    public void showFloatView() {


        if (checkFloatPermission()) {
            enterTinyWindow();
            mPIPManager.addVideoView(mVideoView, PlayerUtils.scanForActivity(getContext()), 100, 400);
            mPIPManager.startFloatWindow();
            mPIPManager.resume();
        } else {
            // The activity is found from the view's context, both for the package name and to
            // launch the settings screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + PlayerUtils.scanForActivity(getContext()).getPackageName()));
            PlayerUtils.scanForActivity(getContext()).startActivity(intent);

        }


    }

    /**
     * Stops the floating window and puts mVideoView back at child index 0, under the overlays,
     * then resumes it. Nothing happens if the overlay permission check fails.
     */
    @Override
    public void hideFloatView() {
        if (checkFloatPermission()) {
            exitTinyWindow();
            mPIPManager.stopFloatWindow();


            addView(mVideoView, 0);
            mVideoView.resume();
        }
    }

    /**
     * Adds one danmaku with defaults of time 1000, white text and size 14 for missing keys.
     */
    @Override
    public void addDanmaku(JSONObject data) {
        if (danmakuView != null) {
            int time = data.optInt("time", 1000);
            String text = data.optString("text", "");
            String color = data.optString("color", "#FFFFFF");
            int size = data.optInt("size", 14);
            danmakuView.addDanmaku(time, text, color, size);
        }
    }

    /**
     * Adds each object in "data" as a danmaku with the same defaults as addDanmaku; a null
     * argument, missing array or empty array does nothing.
     */
    @Override
    public void addDanmakus(JSONObject data) {
        if (danmakuView != null && data != null) {
            JSONArray jsonArray = data.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    int time = json.optInt("time", 1000);
                    String text = json.optString("text", "");
                    String color = json.optString("color", "#FFFFFF");
                    int size = json.optInt("size", 14);
                    danmakuView.addDanmaku(time, text, color, size);
                }
            }
        }
    }

    /**
     * Decides whether the app may draw overlays. When isMIUI is true it relies only on
     * Settings.canDrawOverlays; otherwise, from API 29, it also accepts the app-op mode for system
     * alert windows being allowed or ignored.
     */
    private boolean checkFloatPermission() {
        if (isMIUI()) {
            return Settings.canDrawOverlays(getContext());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpsManager ops = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
                if (ops == null)
                    return false;
                // Outside a binder call, Binder.getCallingUid() returns this process's own uid, so
                // this checks the app's own op mode.
                int mode = ops.unsafeCheckOpNoThrow("android:system_alert_window", Binder.getCallingUid(), getContext().getPackageName());
                return Settings.canDrawOverlays(getContext()) || mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED;
            } else {
                return Settings.canDrawOverlays(getContext());
            }

        }
    }

    /**
     * Returns true only when Build.MANUFACTURER matches one fixed manufacturer string, ignoring
     * case.
     */
    private boolean isMIUI() {
        if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }
}
