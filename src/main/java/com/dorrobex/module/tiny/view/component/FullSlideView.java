/*
 * Shows a full-screen overlay of controls for one video in a slide-style player and reports what
 * happens on it. The overlay holds a cover image, play button, progress bar, avatar, music image
 * and name, like, comment, share and follow buttons, title and user name. setHodeData is the entry
 * point for each video. It clears the previous setup, stores the VideoInfoModel and listener,
 * applies module options, then walks the bean's style array to place each control and re-applies
 * userInfo after every entry. The player drives the overlay through IControlComponent: attach
 * supplies the ControlWrapper, onPlayStateChanged switches the cover and play button, and
 * setProgress feeds the bar. Taps and player events go to the shared listener as JSONObjects with
 * a numeric code; tap events read vid and userInfo from the current bean at the moment of the tap.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.view.FullBaseView;
import com.dorrobex.module.tiny.widget.AnimationImageView;
import com.dorrobex.module.tiny.widget.CoverImageView;
import com.dorrobex.module.tiny.widget.FocusButton;
import com.dorrobex.module.tiny.widget.HeartLayout;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.dorrobex.module.tiny.widget.LikeButton;
import com.dorrobex.module.tiny.widget.MarqueeText;
import com.dorrobex.module.tiny.widget.MusicalNoteLayout;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.module.tiny.widget.material.LoadProgressBar;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.L;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullSlideView extends FrameLayout implements IControlComponent {


    /**
     * Set only by attach. The single-tap handler and the playing and paused branches call into it
     * without a null check, so attach has to run before playback events or a tap reach this view.
     */
    private ControlWrapper mControlWrapper;
    /**
     * Shown when paused and hidden when playing. Its image comes from the playBtn option in
     * setHodeData.
     */
    private SmartImageView mPlayBtn;
    /**
     * Serves as both buffering indicator and playback bar. Buffering starts its indeterminate
     * mode, setProgress writes a per-mille value, and completion or prepare resets it to 0.
     */
    private LoadProgressBar mLoadingProgress;

    /*****
     * 所有控件声明
     ******/
    private CoverImageView thumb;
    /**
     * The fixed controls come from the inflated layout and are reused for every video.
     * hideAllControll hides them, and each update method shows and places the one named by its
     * style entry.
     */
    private MusicalNoteLayout music;
    private AnimationImageView avatar;

    private SmartImageView share;
    private TextView shareNum;

    private SmartImageView comment;
    private TextView commentNum;

    private LikeButton like;
    private TextView likeNum;

    /**
     * Filled from bean.getTitle() in updateTitle. The other text views get their text from
     * userInfo in updateUserInfo.
     */
    private TextView title;

    private TextView userName;
    private MarqueeText musicName;
    private FocusButton focus;

    private HeartLayout loveLayout;
    /**
     * The video currently bound. Every tap handler reads vid and userInfo from this field when the
     * tap happens, not when the handler was created. setBean or a later setHodeData therefore
     * changes what earlier handlers report.
     */
    private VideoInfoModel bean;
    /**
     * Receives every event; each send is skipped while it is null. Assigned in setHodeData after
     * hideAllControll and before the style loop.
     */
    private FullBaseView.OnActionListener listener;
    /**
     * Time of the last completion event (code 10). setProgress sends another only when more than
     * 1000 ms have passed since then. The starting value of 0 lets the first completion through.
     */
    private long beforeMillis = 0;

    /**
     * Inflates the layout with attachToRoot true, so the layout's views end up inside this
     * FrameLayout and findViewById can find them. The three constructors run the same lookups and
     * the same gesture listener setup.
     */
    public FullSlideView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mLoadingProgress = findViewById(R.id.loading);


        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);

        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);

        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);

        title = findViewById(R.id.tv_title);

        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);

        loveLayout = findViewById(R.id.iv_love);
        // The heart layout takes the gestures on the video surface. A double tap reports code 3, a
        // single tap toggles play through mControlWrapper, and a long press reports code 11.
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDobuleClick() {
                if (listener != null) {
                    try {
                        // The double tap writes isLike into the bean's own userInfo before the
                        // event is built, so both the payload and later updateUserInfo passes see
                        // true. Nothing is written when no listener or no userInfo is set.
                        if (bean.getUserInfo() != null) bean.getUserInfo().put("isLike", true);


                        JSONObject ret = new JSONObject();
                        ret.put("code", 3);
                        ret.put("text", "双击事件");
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onClick() {
                // No null check here, so attach must have supplied the ControlWrapper before the
                // first single tap.
                mControlWrapper.togglePlay();
            }

            @Override
            public void onLongClick() {
                // Unlike the double tap, the long press leaves userInfo unchanged and only reports
                // the bean's current vid and userInfo.
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 11);
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        ret.put("text", "长按事件");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }
        });


    }

    /**
     * Same setup as the single-argument constructor. Android layout inflation uses this form when
     * the view is declared in XML.
     */
    public FullSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mLoadingProgress = findViewById(R.id.loading);


        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);

        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);

        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);

        title = findViewById(R.id.tv_title);

        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);

        loveLayout = findViewById(R.id.iv_love);
        // Same three gestures as in the first constructor: double tap marks userInfo as liked and
        // sends code 3, single tap toggles play, and long press sends code 11.
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDobuleClick() {
                if (listener != null) {
                    try {
                        if (bean.getUserInfo() != null) bean.getUserInfo().put("isLike", true);


                        JSONObject ret = new JSONObject();
                        ret.put("code", 3);
                        ret.put("text", "双击事件");
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onClick() {
                mControlWrapper.togglePlay();
            }

            @Override
            public void onLongClick() {
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 11);
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        ret.put("text", "长按事件");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * Same setup again, passing the default style attribute on to FrameLayout.
     */
    public FullSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mLoadingProgress = findViewById(R.id.loading);


        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);

        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);

        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);

        title = findViewById(R.id.tv_title);

        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);

        loveLayout = findViewById(R.id.iv_love);
        // Identical gesture handling to the other constructors, so a change to one handler has to
        // be made in all three.
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDobuleClick() {
                if (listener != null) {
                    try {
                        if (bean.getUserInfo() != null) bean.getUserInfo().put("isLike", true);


                        JSONObject ret = new JSONObject();
                        ret.put("code", 3);
                        ret.put("text", "双击事件");
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onClick() {
                mControlWrapper.togglePlay();
            }

            @Override
            public void onLongClick() {
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 11);
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        ret.put("text", "长按事件");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }
        });

    }

    /**
     * Stores the ControlWrapper used later for togglePlay, startProgress, stopProgress,
     * getVideoSize and the scale type.
     */
    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * No reaction to visibility, player or lock changes; only play state and progress update this
     * overlay.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {

    }

    @Override
    public void onPlayerStateChanged(int playerState) {

    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Idle shows the thumbnail; playing and paused hide it. Only playing and paused change the
        // play button.
        switch (playState) {
            // Idle only shows the cover image; the play button and the bar keep their current
            // state.
            case ExoVideoView.STATE_IDLE:
                L.e("STATE_IDLE " + hashCode());
                thumb.setVisibility(VISIBLE);
                break;
            case ExoVideoView.STATE_BUFFERING:
                L.e("STATE_BUFFERING");
                mLoadingProgress.startIndeterminate();

                // Code 8 is sent on every buffering state. Nothing is sent when buffering ends
                // (STATE_BUFFERED).
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 8);
                        ret.put("text", "缓冲返回");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
                break;
            // The end of buffering changes nothing in this view and sends no event.
            case ExoVideoView.STATE_BUFFERED:
                L.e("STATE_BUFFERED");

                break;
            case ExoVideoView.STATE_PLAYING:
                L.e("STATE_PLAYING " + hashCode());
                thumb.setVisibility(View.GONE);
                mPlayBtn.setVisibility(View.GONE);
                // Progress reporting starts here and stops in the paused branch below.
                mControlWrapper.startProgress();
                /************** 控制videoview 的scale ************/
                int[] size = mControlWrapper.getVideoSize();
                int width = size[0];
                int height = size[1];
                // Integer division: for positive sizes the quotient is at least 1 exactly when
                // height >= width. For example, 1080x1920 gives 1 and center crop, while
                // 1920x1080 gives 0 and the default scale, as does a width not yet known (0).
                if (width > 0 && (height / width) >= 1) {
                    mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_CENTER_CROP);
                } else {
                    mControlWrapper.setScreenScaleType(ExoVideoView.SCREEN_SCALE_DEFAULT);
                }

                // Code 6 is sent after the scale type is chosen, once each time the playing state
                // is entered.
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 6);
                        ret.put("text", "start");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
                break;
            // Paused keeps the cover hidden, shows the play button and stops progress reporting,
            // then reports code 7.
            case ExoVideoView.STATE_PAUSED:

                L.e("STATE_PAUSED " + hashCode());
                thumb.setVisibility(View.GONE);
                mPlayBtn.setVisibility(View.VISIBLE);
                mControlWrapper.stopProgress();

                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 7);
                        ret.put("text", "pause");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
                break;
            // Error only reports code 9; the views stay as they are.
            case ExoVideoView.STATE_ERROR:
                L.e("STATE_ERROR " + hashCode());

                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 9);
                        ret.put("text", "网络错误");
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
                break;
            // Completion and prepare both reset the bar to 0. The completion event for the
            // listener comes from setProgress, not from this branch.
            case ExoVideoView.STATE_PLAYBACK_COMPLETED:
                L.e("STATE_PLAYBACK_COMPLETED");
                mLoadingProgress.setProgress(0);
                break;
            case ExoVideoView.STATE_PREPARED:
                mLoadingProgress.setProgress(0);

                L.e("STATE_PREPARED " + hashCode());
                break;
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    /**
     * Converts the position into a per-mille bar value and a percent for the listener. For
     * duration 20000 and position 5000, 5000 * 1.0 / 20000 * 1000 = 250 per mille, and code 16
     * carries 250 / 10 = 25. A duration of 0 or less does nothing, which also avoids dividing by
     * zero.
     */
    @Override
    public void setProgress(int duration, int position) {
        if (duration > 0) {
            // The 1.0 forces floating-point division. Integer division would give 0 for every
            // position below duration.
            int progress = (int) (position * 1.0 / duration * 1000);
            mLoadingProgress.setProgress(progress);

            if (listener != null) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 16);
                    // Integer division drops the last digit, so 999 per mille reports 99 and only
                    // the full 1000 reports 100.
                    ret.put("progress", progress / 10);
                    listener.onClick(ret);
                } catch (JSONException e) {
                }
            }

            // Completion is detected here, once the position reaches or passes the duration.
            // Successive calls at the end all match, so the time check lets at most one code 10
            // through per second.
            if (position >= duration) {
                if ((System.currentTimeMillis() - beforeMillis) > 1000) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();
                            ret.put("code", 10);
                            ret.put("text", "播放完成");
                            listener.onClick(ret);
                            // The timestamp is taken only after a send. With no listener, every
                            // later call at the end still passes the check.
                            beforeMillis = System.currentTimeMillis();
                        } catch (JSONException e) {
                        }
                    }
                }


            }
        }
    }

    /**
     * Shows or hides the bar as a whole; its progress value is kept either way.
     */
    public void hideProgress(boolean needHidePlayProgress) {
        if (needHidePlayProgress) {
            mLoadingProgress.setVisibility(GONE);
        } else {
            mLoadingProgress.setVisibility(VISIBLE);
        }
    }

    /**
     * 隐藏所有控件
     */
    public void hideAllControll() {
        // INVISIBLE keeps each control in the layout. The update methods set VISIBLE again only
        // for entries not marked hidden.
        music.setVisibility(INVISIBLE);
        avatar.setVisibility(INVISIBLE);
        share.setVisibility(INVISIBLE);
        shareNum.setVisibility(INVISIBLE);
        comment.setVisibility(INVISIBLE);
        commentNum.setVisibility(INVISIBLE);
        like.setVisibility(INVISIBLE);
        likeNum.setVisibility(INVISIBLE);
        title.setVisibility(INVISIBLE);
        userName.setVisibility(INVISIBLE);
        // The marquee is stopped before the name is hidden; updateUserInfo starts it again when
        // the music name is visible.
        musicName.stopScroll();
        musicName.setVisibility(INVISIBLE);
        focus.setVisibility(INVISIBLE);


        // ImageTextButton children, such as those addComponent adds, are removed. The fixed
        // controls from the layout stay and are reused.
        int childCount = getChildCount();
        // 倒序遍历，删除子控件时不会跳过后面的控件
        for (int i = childCount - 1; i >= 0; --i) {
            View v = getChildAt(i);
            if (v instanceof ImageTextButton) {
                removeView(v);
            }
        }
    }

    /**
     * 设置页面dom数据
     *
     * @param bean
     */
    public void setHodeData(VideoInfoModel bean, FullBaseView.OnActionListener listener, UZModuleContext moduleContext) throws JSONException {
        // Running this first keeps controls from the previous video hidden unless this style list
        // turns them on again. It also removes the old components before new ones are added.
        hideAllControll();//先隐藏所有控件
        // Stored before any update method runs, because they read title, music and userInfo from
        // it.
        this.bean = bean;

        // Module options and their defaults: longClick and showDoubleClick are false, playBtn is
        // no image, marginBottom is 180 dp, and backgroundColor is #000000.
        boolean isLongClick = moduleContext.optBoolean("longClick", false);
        boolean showDoubleClick = moduleContext.optBoolean("showDoubleClick", false);
        String playBtnPath = moduleContext.optString("playBtn", "");
        int progressMarginBottom = moduleContext.optInt("marginBottom", 180);
        String backgroundColor = moduleContext.optString("backgroundColor", "#000000");
        // A value without a leading # is replaced by #01000000. That is an ARGB color with alpha 1
        // out of 255, so nearly transparent black.
        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#01000000";
        }


        String holderImg = moduleContext.optString("backgroundHolder", "");
        String avatarImg = moduleContext.optString("avatarHolder", "");


        // longClick is handed to the heart layout as its long-click setting.
        loveLayout.setLongClick(isLongClick);
        // With showDoubleClick false the heart layout becomes GONE. A GONE view gets no touches,
        // so its double tap, single tap and long press handlers stop firing. This method never
        // makes it visible again; with true it keeps whatever visibility it had.
        if (!showDoubleClick) {
            loveLayout.setVisibility(GONE);
        }
        // Image paths are chosen by prefix. Paths starting with widget are resolved by
        // makeRealPath and loaded locally, paths starting with http are passed as URLs, and
        // anything else leaves the current image. A local image that fails to load (null) is
        // skipped.
        if (playBtnPath.startsWith("widget")) {
            Bitmap playbtn = UZUtility.getLocalImage(moduleContext.makeRealPath(playBtnPath));
            if (playbtn != null) {
                mPlayBtn.setBackBitmap(playbtn);
            }
        } else if (playBtnPath.startsWith("http")) {
            mPlayBtn.setImageUrl(playBtnPath);
        }

        // The option is given in dp and converted to pixels for the bar's bottom margin, so the
        // default is 180 dp.
        int marginBottom = UZUtility.dipToPix(progressMarginBottom);
        FrameLayout.LayoutParams params = (LayoutParams) mLoadingProgress.getLayoutParams();
        params.bottomMargin = marginBottom;
        mLoadingProgress.setLayoutParams(params);

        thumb.setMyBackgroundColor(backgroundColor);


        // The placeholder image is taken only from a widget path; URLs and other values leave the
        // cover without a placeholder image.
        if (holderImg.startsWith("widget")) {
            Bitmap img = UZUtility.getLocalImage(moduleContext.makeRealPath(holderImg));
            if (img != null) {
                thumb.setMyBackgroundImage(img);
            }
        }

        if (avatarImg.startsWith("widget")) {
            Bitmap img = UZUtility.getLocalImage(moduleContext.makeRealPath(avatarImg));
            if (img != null) {
                avatar.setImageBitmap(img);
            }
        }


        // Assigned before the style loop. Handlers created during the loop read this field when
        // they are tapped, not when they are built.
        this.listener = listener;
        // Entries are applied in array order. Every entry with a non-empty type, known or not, is
        // followed by updateUserInfo, so n typed entries give n passes, and the last pass sees
        // every control the list made visible. Entries with an empty type are skipped. A null or
        // empty array never calls updateUserInfo, so counts, names and images stay unset.
        JSONArray array = bean.getmStyles();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); ++i) {
                // getJSONObject throws JSONException when an entry isn't an object. That ends the
                // loop and leaves setHodeData, with earlier entries already applied.
                JSONObject json = array.getJSONObject(i);
                String type = json.optString("type", "");
                if (type.length() > 0) {
                    if (type.equals("music")) {//音乐旋转图片
                        updateMusic(json, moduleContext);
                    } else if (type.equals("avatar")) {//用户头像
                        updateAvatar(json, moduleContext);
                    } else if (type.equals("share")) {//分享按钮
                        updateShare(json, moduleContext);
                    } else if (type.equals("comment")) {//评论按钮
                        updateComment(json, moduleContext);
                    } else if (type.equals("like")) {//点赞按钮
                        updateLike(json, moduleContext);
                    } else if (type.equals("title")) {//视频标题
                        updateTitle(json);
                    } else if (type.equals("userName")) {//用户名
                        updateUserName(json);
                    } else if (type.equals("musicName")) {//音乐标题
                        updateMusicName(json);
                    } else if (type.equals("focus")) {//关注按钮
                        updateFocus(json, moduleContext);
                    } else if (type.equals("component")) {
                        addComponent(json, moduleContext);
                    }

                    // Runs after each entry because updateUserInfo only fills controls that are
                    // already visible; a control configured later is filled on a later pass.
                    updateUserInfo(moduleContext);//每配置一个控件后更新一次userInfo
                }
            }
        }


    }


    /**
     * 配置关注按钮
     *
     * @param json
     */
    public void updateFocus(JSONObject json, final UZModuleContext moduleContext) {
        // hidden defaults to true, so an entry without hidden:false leaves the button invisible
        // here. updateUserInfo can still show it, as described there.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            focus.setVisibility(INVISIBLE);
        } else {
            focus.setVisibility(VISIBLE);

            // x, y, w and h are dp values. They are converted to pixels and used as the left and
            // top margins and the size inside this FrameLayout. Missing values give 0, which makes
            // a zero-size control at the top left.
            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            String iconPath = json.optString("pic", "");
            // The icon stays null unless pic is a widget path, so setIcon gets null for http or
            // empty paths.
            Bitmap img = null;
            int code = json.optInt("code", 0);
            if (iconPath.startsWith("widget")) {
                img = UZUtility.getLocalImage(moduleContext.makeRealPath(iconPath));
            }

            focus.setIcon(img);

            FrameLayout.LayoutParams param = new LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            focus.setLayoutParams(param);
            // The tag is the boxed code. addComponent's findViewWithTag lookup also matches tags
            // like this one.
            focus.setTag(code);

            // Copied into a final local so the anonymous listener can capture it.
            final int finalCode = code;
            // The follow button reports its new state under the entry's code, with isFocus true or
            // false. It does not write that state into userInfo. The next updateUserInfo pass
            // therefore applies userInfo's own isFocus again.
            focus.setOnLikeListener(new FocusButton.OnLikeListener() {
                @Override
                public void liked() {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", finalCode);
                            ret.put("text", "关注按钮点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());


                            ret.put("isFocus", true);

                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                public void unLiked() {

                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", finalCode);
                            ret.put("text", "关注按钮点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());

                            ret.put("isFocus", false);
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }


    /**
     * 配置音乐标签
     *
     * @param json
     */
    public void updateMusicName(JSONObject json) {
        // Unlike the other controls, hidden defaults to false here, so an entry that leaves out
        // hidden shows the music name.
        boolean needHide = json.optBoolean("hidden", false);
        if (needHide) {
            musicName.setVisibility(INVISIBLE);
        } else {
            musicName.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            final int code = json.optInt("code", 0);

            int textSize = json.optInt("textSize", 12);
            // The fallback color here is the nearly transparent #01000000, not the #FFFFFF the
            // title and user name use.
            String textColor = (json.optString("textColor", "#01000000"));

            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }


            // Only the width comes from the entry; the height wraps the text.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.leftMargin = x;
            param.topMargin = y;
            musicName.setLayoutParams(param);
            musicName.setTag(code);


            musicName.setTextSize(textSize);
            // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
            // otherwise. Only a missing # is replaced above, so a malformed value such as #12
            // throws out of this method and out of setHodeData.
            musicName.setTextColor(Color.parseColor(textColor));

            // The tap event adds the bean's music to vid and userInfo; no other control sends
            // music.
            musicName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "音乐标题点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            ret.put("music", bean.getMusic());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * 配置 标题控件
     *
     * @param json
     */
    public void updateTitle(JSONObject json) {
        // Read before the hidden check but only used for the tag; the title sends no tap event.
        int code = json.optInt("code", 0);
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            title.setVisibility(INVISIBLE);
        } else {
            title.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            int textSize = json.optInt("textSize", 12);
            String textColor = (json.optString("textColor", "#FFFFFF"));

            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }


            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            title.setLayoutParams(param);
            title.setTag(code);
            // TextView.setTextSize with one argument takes sp, so textSize is used as given, while
            // positions and sizes are converted from dp.
            title.setTextSize(textSize);
            title.setTextColor(Color.parseColor(textColor));

            // A null title leaves whatever text the view last had, which after reuse can be the
            // previous video's title.
            String text = bean.getTitle();
            if (text != null) {
                title.setText(text);
            }
        }
    }

    /**
     * 配置用户名控件
     *
     * @param json
     */
    public void updateUserName(JSONObject json) {

        // The name text is filled later by updateUserInfo from userInfo's userName, only while
        // this view is visible and the name is non-empty.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            userName.setVisibility(INVISIBLE);
        } else {
            userName.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            int textSize = json.optInt("textSize", 12);
            String textColor = (json.optString("textColor", "#FFFFFF"));

            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }
            final int code = json.optInt("code", 0);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            userName.setLayoutParams(param);
            userName.setTag(code);
            userName.setTextSize(textSize);
            userName.setTextColor(Color.parseColor(textColor));


            // The tap reports the entry's code with the bean's vid and userInfo read at tap time.
            userName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "用户名点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * 配置点赞按钮
     *
     * @param json
     */
    public void updateLike(JSONObject json, UZModuleContext moduleContext) {

        // The size defaults are 40 dp here instead of 0. The heart icon is drawn at 80% of the
        // width: a width of 120 px gives (int)(120 * 0.8) = 96 px.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            like.setVisibility(INVISIBLE);
        } else {
            like.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 40));
            int height = UZUtility.dipToPix(json.optInt("h", 40));


            final int code = json.optInt("code", 0);

            String normal = (json.optString("pic", ""));
            String liked = (json.optString("pic1", ""));

            Bitmap normalBitmap = null;
            Bitmap likeBitmap = null;
            if (normal.startsWith("widget")) {
                normalBitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(normal));
            }
            if (liked.startsWith("widget")) {
                likeBitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(liked));
            }

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            like.setLayoutParams(param);
            like.setTag(code);

            // Both images must load for either to be applied; with only one, the button keeps its
            // current icons.
            if (normalBitmap != null && likeBitmap != null) {
                like.setIcon(normalBitmap, likeBitmap);
            }

            like.setIconSizePx((int) (width * 0.8));


            // The optional num object places the count label. Without it the label keeps the
            // INVISIBLE state set by hideAllControll.
            JSONObject num = json.optJSONObject("num");
            if (num != null) {
                // Position, size and color are read before the hidden check, but they are used
                // only when the label is shown.
                boolean hidden = num.optBoolean("hidden", true);


                int likeNumX = UZUtility.dipToPix(num.optInt("x", 0));
                int likeNumY = UZUtility.dipToPix(num.optInt("y", 0));
                int likeNumWidth = UZUtility.dipToPix(num.optInt("w", 0));
                int likeNumHeight = UZUtility.dipToPix(num.optInt("h", 0));

                int likeNumTextSize = num.optInt("textSize", 12);
                String likeNumTextColor = (num.optString("textColor", "#FFFFFF"));
                if (!likeNumTextColor.startsWith("#")) {
                    likeNumTextColor = "#01000000";
                }
                if (hidden) {
                    likeNum.setVisibility(INVISIBLE);
                } else {
                    likeNum.setVisibility(VISIBLE);

                    // Count labels are tagged code + 1000000, so their tag differs from the
                    // button's tag: for code 5 the label carries 1000005.
                    likeNum.setTag(code + 1000000);

                    FrameLayout.LayoutParams likeNumParams = new FrameLayout.LayoutParams(likeNumWidth, likeNumHeight);
                    likeNumParams.leftMargin = likeNumX;
                    likeNumParams.topMargin = likeNumY;
                    likeNum.setLayoutParams(likeNumParams);
                    likeNum.setGravity(Gravity.CENTER_HORIZONTAL);

                    //设置字体颜色
                    likeNum.setTextColor(Color.parseColor(likeNumTextColor));


                    //设置字体大小
                    likeNum.setTextSize(likeNumTextSize);

                }


            }

            // Like taps report isLike true or false under the entry's code. userInfo and the count
            // text are left unchanged.
            like.setOnLikeListener(new LikeButton.OnLikeListener() {
                @Override
                public void liked() {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "爱心点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());


                            ret.put("isLike", true);

                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                public void unLiked() {

                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "爱心点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());

                            ret.put("isLike", false);
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }

                }
            });
        }

    }

    /**
     * 配置评论按钮
     *
     * @param json
     */
    public void updateComment(JSONObject json, UZModuleContext moduleContext) {

        // Same layout rules as the other buttons. pic follows the widget/http prefix rule, and
        // other values leave the image as it was.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            comment.setVisibility(INVISIBLE);
        } else {
            comment.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            String pic = (json.optString("pic", ""));

            final int code = json.optInt("code", 0);

            if (pic.startsWith("widget")) {
                Bitmap bitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(pic));
                comment.setBackBitmap(bitmap);
            } else if (pic.startsWith("http")) {
                comment.setImageUrl(pic);
            }
            // The button's position and size come from the entry; the count label gets its own
            // from the num object below.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            comment.setLayoutParams(param);
            comment.setTag(code);


            JSONObject num = json.optJSONObject("num");
            if (num != null) {
                boolean hidden = num.optBoolean("hidden", true);

                int cX = UZUtility.dipToPix(num.optInt("x", 0));
                int cY = UZUtility.dipToPix(num.optInt("y", 0));
                int cWidth = UZUtility.dipToPix(num.optInt("w", 0));
                int cHeight = UZUtility.dipToPix(num.optInt("h", 0));

                int cTextSize = num.optInt("textSize", 12);
                String cTextColor = (num.optString("textColor", "#FFFFFF"));


                if (!cTextColor.startsWith("#")) {
                    cTextColor = "#01000000";
                }


                if (hidden) {
                    commentNum.setVisibility(INVISIBLE);
                } else {
                    commentNum.setVisibility(VISIBLE);
                    commentNum.setTag(code + 1000000);


                    // The count label and the button send the same event with the same code and
                    // text, so the listener gets identical payloads from either.
                    commentNum.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {

                                    JSONObject ret = new JSONObject();

                                    ret.put("code", code);
                                    ret.put("text", "评论点击事件");
                                    ret.put("vid", bean.getVid());
                                    ret.put("userInfo", bean.getUserInfo());
                                    listener.onClick(ret);

                                } catch (JSONException e) {
                                }
                            }
                        }
                    });

                    // The label's margins are relative to this FrameLayout, not to the comment
                    // button.
                    FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(cWidth, cHeight);
                    cParams.leftMargin = cX;
                    cParams.topMargin = cY;
                    commentNum.setLayoutParams(cParams);
                    commentNum.setGravity(Gravity.CENTER_HORIZONTAL);

                    //设置字体颜色
                    commentNum.setTextColor(Color.parseColor(cTextColor));


                    //设置字体大小
                    commentNum.setTextSize(cTextSize);

                }


            }


            comment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "评论点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }

    }

    /**
     * 配置分享按钮
     *
     * @param json
     */
    public void updateShare(JSONObject json, UZModuleContext moduleContext) {

        // Built the same way as the comment control: a button and a count label, both placed from
        // the entry and its num object, both reporting the entry's code with the share text.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            share.setVisibility(INVISIBLE);
        } else {
            share.setVisibility(VISIBLE);

            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            String pic = (json.optString("pic", ""));

            final int code = json.optInt("code", 0);

            if (pic.startsWith("widget")) {
                Bitmap bitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(pic));
                share.setBackBitmap(bitmap);
            } else if (pic.startsWith("http")) {
                share.setImageUrl(pic);
            }
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            share.setLayoutParams(param);
            share.setTag(code);


            JSONObject num = json.optJSONObject("num");
            if (num != null) {
                boolean hidden = num.optBoolean("hidden", true);

                int sX = UZUtility.dipToPix(num.optInt("x", 0));
                int sY = UZUtility.dipToPix(num.optInt("y", 0));
                int sWidth = UZUtility.dipToPix(num.optInt("w", 0));
                int sHeight = UZUtility.dipToPix(num.optInt("h", 0));

                int sTextSize = num.optInt("textSize", 12);
                String sTextColor = (num.optString("textColor", "#FFFFFF"));


                if (!sTextColor.startsWith("#")) {
                    sTextColor = "#01000000";
                }


                if (hidden) {
                    shareNum.setVisibility(INVISIBLE);
                } else {
                    shareNum.setVisibility(VISIBLE);


                    // The label's tag is code + 1000000, the same offset the like and comment
                    // labels use.
                    shareNum.setTag(code + 1000000);
                    shareNum.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {
                                    JSONObject ret = new JSONObject();

                                    ret.put("code", code);
                                    ret.put("text", "分享点击事件");
                                    ret.put("vid", bean.getVid());
                                    ret.put("userInfo", bean.getUserInfo());
                                    listener.onClick(ret);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    });

                    FrameLayout.LayoutParams sParams = new FrameLayout.LayoutParams(sWidth, sHeight);
                    sParams.leftMargin = sX;
                    sParams.topMargin = sY;
                    shareNum.setLayoutParams(sParams);
                    shareNum.setGravity(Gravity.CENTER_HORIZONTAL);

                    //设置字体颜色
                    shareNum.setTextColor(Color.parseColor(sTextColor));


                    //设置字体大小
                    shareNum.setTextSize(sTextSize);

                }


            }

            // The tap reports the entry's code; the share count is not changed here.
            share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "分享点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }

    }

    /**
     * 配置用户头像
     *
     * @param json
     */
    public void updateAvatar(JSONObject json, UZModuleContext moduleContext) {
        // The avatar image isn't set here. updateUserInfo loads it from userInfo's avatar, after
        // setHodeData may already have set a local placeholder from avatarHolder.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            avatar.setVisibility(INVISIBLE);
        } else {

            avatar.setVisibility(VISIBLE);
            final int code = json.optInt("code", 0);
            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));
            // The border is passed as given, without the dp conversion applied to positions.
            int border = json.optInt("border", 0);
            String borderColor = (json.optString("borderColor", "#FFFFFF"));
            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }


            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            avatar.setLayoutParams(param);
            avatar.setTag(code);
            avatar.setBorderWidth(border);
            avatar.setBorderColor(Color.parseColor(borderColor));
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "头像点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

        }


    }

    /**
     * 配置音乐控件
     *
     * @param json
     */
    public void updateMusic(JSONObject json, UZModuleContext moduleContext) {
        // Places the music image. Its picture comes from userInfo's musicIcon in updateUserInfo.
        boolean needHide = json.optBoolean("hidden", true);
        if (needHide) {
            music.setVisibility(INVISIBLE);
        } else {
            music.setVisibility(VISIBLE);
            int x = UZUtility.dipToPix(json.optInt("x", 0));
            int y = UZUtility.dipToPix(json.optInt("y", 0));
            int width = UZUtility.dipToPix(json.optInt("w", 0));
            int height = UZUtility.dipToPix(json.optInt("h", 0));

            final int code = json.optInt("code", 0);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.leftMargin = x;
            param.topMargin = y;
            music.setLayoutParams(param);
            music.setTag(code);

            // The tap reports the entry's code with vid and userInfo.
            music.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            JSONObject ret = new JSONObject();

                            ret.put("code", code);
                            ret.put("text", "旋转音乐点击事件");
                            ret.put("vid", bean.getVid());
                            ret.put("userInfo", bean.getUserInfo());
                            listener.onClick(ret);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }

    }

    /**
     * Fills the visible controls from the bean's userInfo. All values are read and parsed before
     * any view changes. A non-numeric count makes Integer.parseInt throw first, and the catch then
     * skips the whole update. A null userInfo returns at once.
     */
    public void updateUserInfo(UZModuleContext moduleContext) {

        JSONObject json = bean.getUserInfo();
        if (json == null) {
            return;
        }
        try {
            String musicIcon = json.optString("musicIcon", "");
            String userNameText = json.optString("userName", "");
            // Values are read as strings, so the boolean true written by a double tap reads as
            // "true". Boolean.parseBoolean ignores case and treats anything else, including a
            // missing key, as false.
            String isLike = json.optString("isLike", "false");
            String isFocus = json.optString("isFocus", "false");
            String commentNumStr = json.optString("commentNum", "0");
            String likeNumStr = json.optString("likeNum", "0");
            String shareNumStr = json.optString("shareNum", "0");

            String isLiveStr = json.optString("isLive", "false");


            boolean isLikeB = Boolean.parseBoolean(isLike);
            boolean isFocusB = Boolean.parseBoolean(isFocus);

            // Counts must be plain integers. "12" parses, while "1.2W" or an empty string throws
            // and ends the update.
            int cNum = Integer.parseInt(commentNumStr);
            int lNum = Integer.parseInt(likeNumStr);
            int sNum = Integer.parseInt(shareNumStr);

            String avatarUrl = json.optString("avatar", "");

            String musicNameText = json.optString("musicName", "");

            boolean isLive = Boolean.parseBoolean(isLiveStr);


            // startScroll runs on every pass while the name is visible; hideAllControll stops it
            // for the next video.
            if (musicName.getVisibility() == VISIBLE) {
                musicName.setText(musicNameText);
                musicName.startScroll();
            }

            // The follow button is hidden once isFocus is true and shown again when it is false.
            // The second branch also shows it when updateFocus had hidden it, as long as isFocus
            // is false.
            if (focus.getVisibility() == VISIBLE) {
                focus.setLiked(isFocusB);
                if (isFocusB) {
                    focus.setVisibility(INVISIBLE);
                } else {
                    focus.setVisibility(VISIBLE);
                }
            } else {
                if (!isFocusB) {
                    focus.setLiked(false);
                    focus.setVisibility(VISIBLE);
                }
            }


            if (userName.getVisibility() == VISIBLE && userNameText.length() > 0) {
                userName.setText(userNameText);
            }


            // A count of 0 or less leaves the label text unchanged instead of writing 0. A like
            // count of 12345 shows as 1.23W.
            if (like.getVisibility() == VISIBLE) {
                like.setLiked(isLikeB);
                if (lNum > 0) {
                    likeNum.setText(getBigNum(lNum));
                }

            }

            if (comment.getVisibility() == VISIBLE) {
                if (cNum > 0) {
                    commentNum.setText(getBigNum(cNum));
                }

            }
            if (share.getVisibility() == VISIBLE) {
                if (sNum > 0) {
                    shareNum.setText(getBigNum(sNum));
                }

            }

            if (avatar.getVisibility() == VISIBLE) {
                if (!avatar.getImageUrl().equals(avatarUrl)) {//就先判断图片是否发生了改变，避免多次调用

                    if (avatarUrl.startsWith("widget")) {
                        Bitmap bitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(avatarUrl));
                        if (bitmap != null) {
                            avatar.setImageBitmap(bitmap);
                        }
                    } else if (avatarUrl.startsWith("http")) {
                        avatar.setImageUrl(avatarUrl);
                    }
                }
                // isLive is applied on every pass, whether or not the image changed.
                avatar.setEnablePlay(isLive);
            }


            if (music.getVisibility() == VISIBLE) {
                // The comparison starts from musicIcon, so a null image URL from the view counts
                // as a change. A widget image that fails to load keeps the current picture.
                if (!musicIcon.equals(music.getImageUrl())) {
                    if (musicIcon.startsWith("widget")) {
                        Bitmap bitmap = UZUtility.getLocalImage(moduleContext.makeRealPath(musicIcon));
                        if (bitmap != null) {
                            music.setImageBitmap(bitmap);
                        }
                    } else if (musicIcon.startsWith("http")) {
                        music.setImageUrl(musicIcon);

                    }
                }
            }

        } catch (Exception e) {

        }


    }

    /**
     * Adds one custom image-and-text button for the entry. Any view tagged with the same code is
     * removed first, so applying an entry again replaces its button. A hidden entry stops right
     * after that removal, which takes the component away.
     */
    public void addComponent(JSONObject json, final UZModuleContext moduleContext) throws JSONException {
        final int code = json.optInt("code", 0);
        boolean hidden = json.optBoolean("hidden", true);

        // findViewWithTag compares the boxed code with equals and returns the first match,
        // searching this view and its descendants.
        View v = findViewWithTag(code);
        if (v != null) {
            removeView(v);
        }

        if (hidden) {
            return;
        }


        boolean isFront = json.optBoolean("isFront", true);
        int x = UZUtility.dipToPix(json.optInt("x", 0));
        int y = UZUtility.dipToPix(json.optInt("y", 0));
        int width = UZUtility.dipToPix(json.optInt("w", 0));
        int height = UZUtility.dipToPix(json.optInt("h", 0));

        // Kept as a string and parsed with Float.parseFloat further down.
        String alpha = (json.optString("alpha", "1.0"));
        int alignment = (json.optInt("alignment", 0));
        int radius = UZUtility.dipToPix(json.optInt("radius", 0));
        int textSize = json.optInt("textSize", 12);
        int border = json.optInt("border", 0);
        String text = (json.optString("text", ""));

        String borderColor = json.optString("borderColor", "#01000000");
        String textColor = json.optString("textColor", "#01000000");
        String backgroundColor = json.optString("backgroundColor", "#01000000");
        String processColor = json.optString("processColor", "#01000000");

        if (!borderColor.startsWith("#")) {
            borderColor = "#01000000";
        }
        if (!textColor.startsWith("#")) {
            // The fallback text color here is opaque #000000; the other color fallbacks are the
            // nearly transparent #01000000.
            textColor = "#000000";
        }
        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#01000000";
        }
        if (!processColor.startsWith("#")) {
            processColor = "#01000000";
        }


        // rect is required. getJSONObject throws JSONException when it is missing, after the old
        // button was removed and before a new one is added. The entry then ends with no button,
        // and the exception leaves setHodeData.
        JSONObject imageRect = json.getJSONObject("rect");
        String url = json.optString("pic", "");

        ImageTextButton image = new ImageTextButton(getContext());

        // The gif suffix is checked first and passes the path string as is, whatever its prefix.
        // Other images follow the widget/http prefix rule.
        if (url.endsWith("gif") || url.endsWith("GIF")) {
            image.setBackground(url);
        } else {
            if (url.startsWith("widget")) {
                image.setBackgroundImage(UZUtility.getLocalImage(moduleContext.makeRealPath(url)));
            } else if (url.startsWith("http")) {
                image.setBackground(url);
            }
        }

        image.setText(text);

        // 文字大小，单位是 sp
        image.setTextSize(textSize);

        image.setTextColor(Color.parseColor(textColor));

        image.setBackgroundColor(Color.TRANSPARENT);
        // A non-numeric alpha makes Float.parseFloat throw NumberFormatException. That is not a
        // JSONException, so it passes through setHodeData to its caller.
        image.setBackgrundColor(backgroundColor, Float.parseFloat(alpha), processColor);


        image.setImageRect(imageRect);


        // alignment picks the gravity of the button's text; see setLabelTextPosition.
        setLabelTextPosition(image.getTextView(), alignment);


        image.setRadius(radius);
        image.setStrokeWidth(border);
        image.setStrokeColor(Color.parseColor(borderColor));

        // Margins and size are in pixels after the dp conversion above, relative to this
        // FrameLayout.
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        // Tagged with the code so the next call with the same code finds and replaces this button.
        image.setTag(code);
        if (hidden) {
            image.setVisibility(INVISIBLE);
        } else {
            image.setVisibility(VISIBLE);
        }
        // With isFront the button is appended last and draws above the other children. Otherwise
        // index 0 puts it below every existing child.
        if (isFront) {
            addView(image, params);
        } else {
            addView(image, 0, params);
        }

        // The tap reports the entry's code with the bean's vid and userInfo read at tap time.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    try {
                        JSONObject ret = new JSONObject();

                        ret.put("code", code);
                        ret.put("text", "自定义控件点击事件");
                        ret.put("vid", bean.getVid());
                        ret.put("userInfo", bean.getUserInfo());
                        listener.onClick(ret);
                    } catch (JSONException e) {
                    }
                }
            }
        });

    }

    /**
     * Numbers below 10000 are shown as they are. Larger ones are shown in units of 10000 with two
     * decimals and a W suffix: 12345 gives 1.2345 and "1.23W", and 10000 gives "1.00W". Callers
     * pass only counts above 0.
     */
    private String getBigNum(int number) {
        String res = "";
        if (number < 10000) {
            res = number + "";
        } else {
            res = new DecimalFormat("#.00").format(number / 10000.0) + "W";
        }
        return res;
    }

    public VideoInfoModel getBean() {
        return bean;
    }

    /**
     * Replaces the bean without touching the views. Later taps report the new bean's vid and
     * userInfo, while the displayed text stays from the last setHodeData.
     */
    public void setBean(VideoInfoModel bean) {
        this.bean = bean;
    }

    /**
     * 设置文字的位置
     *
     * @param tview
     * @param alignment
     */
    private void setLabelTextPosition(TextView tview, int alignment) {

        if (alignment == 0) {
            tview.setGravity(Gravity.CENTER);
        } else if (alignment == 1) {
            tview.setGravity(Gravity.TOP);
        } else if (alignment == 2) {
            tview.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (alignment == 3) {
            tview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.RIGHT);
        } else if (alignment == 4) {
            tview.setGravity(Gravity.TOP | Gravity.CLIP_HORIZONTAL);
        } else if (alignment == 5) {
            tview.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        } else if (alignment == 6) {
            tview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else if (alignment == 7) {
            tview.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        } else if (alignment == 8) {
            tview.setGravity(Gravity.BOTTOM | Gravity.CLIP_HORIZONTAL);
        } else if (alignment == 9) {
            tview.setGravity(Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
        }

    }
}
