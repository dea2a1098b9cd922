/*
 * Android FrameLayout that wraps a generic ExoVideoView player and a list of VideoInfoModel items.
 * It forwards playback calls to mVideoView and builds overlay widgets from JSON descriptions. Most
 * player methods do nothing when mVideoView is null, and getters then return null, 0 or false.
 * Overlay buttons and the circular hongbao view report taps and completion to OnActionListener as
 * JSONObjects, reading the item at mCurPos when the event fires. setData should run before
 * addComponent gets "widget" pictures, because it stores the UZModuleContext used to resolve their
 * paths; hongbaoView must be assigned before any hongbao method runs.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.module.support.fresh.adapter.SlideFullAdapter;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.view.component.FullSlideView;
import com.dorrobex.module.tiny.widget.AroundCircleView;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.ox.player.exo.player.ExoVideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullBaseView<T extends ExoVideoView> extends FrameLayout {
    protected String backgroundHolder;
    /**
     * Default background color string; it stays at "#000000" unless a subclass or caller changes
     * it.
     */
    protected String backgroundColor = "#000000";
    protected boolean openCache;
    protected OnActionListener listener;
    /**
     * Index into mBeans of the item currently shown; the click handlers, updateStyles and
     * updateUserInfo all read mBeans.get(mCurPos), so it must stay within the list's range.
     */
    protected int mCurPos;
    protected UZModuleContext mContext;
    protected boolean mShowBack;
    protected AroundCircleView hongbaoView;
    /**
     * Starts as an empty ArrayList, but addDataBefore swaps in the caller's list reference, so
     * later edits here also change that caller's list.
     */
    protected List<VideoInfoModel> mBeans = new ArrayList<>();
    /**
     * Set from the module option "scrollType" in setData, defaulting to 0.
     */
    protected int slideType = 0;
    protected boolean leftSlide;
    protected boolean rightSlide;
    protected boolean freshDown;
    protected boolean freshUp;
    /**
     * Player that all playback methods forward to; it is null until something assigns it, and most
     * forwarding methods check for that.
     */
    protected T mVideoView;
    protected SlideFullAdapter mTiktok2Adapter;
    /**
     * Slide view that updateStyles, addStyle and updateUserInfo act on; when it is null those
     * methods skip the view work.
     */
    protected FullSlideView currentSlideFullView;
    public FullBaseView(Context context) {
        super(context);
    }

    public FullBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullBaseView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Keeps the module context for later path resolution in addComponent and for updateUserInfo;
     * showBackIcon is not read here.
     */
    public void setData(UZModuleContext moduleContext, boolean showBackIcon) {
        mContext = moduleContext;

        slideType= moduleContext.optInt("scrollType", 0);

    }
    /**
     * Action codes: 0 starts the animation, 1 stops it, 2 only makes it visible without starting
     * it, and any other value stops and hides it. Example: action 3 or -1 both stop and hide.
     */
    public void hongbaoAction(int action) {
        if (action == 0) {
            hongbaoView.start();
        } else if (action == 1) {
            hongbaoView.stop();
        } else if (action == 2) {
            hongbaoView.setVisibility(VISIBLE);
        } else {
            hongbaoView.stop();
            hongbaoView.setVisibility(INVISIBLE);
        }
    }
    /**
     * Progress is dropped while the view is not VISIBLE, so after hongbaoAction(3) hides it,
     * setHBProgress(50) has no effect.
     */
    public void setHBProgress(int progress) {
        if (hongbaoView.getVisibility() == VISIBLE) {
            hongbaoView.setProgress(progress);
        }
    }
    public void next() {

    }

    public void playIndex(int index) {

    }

    public void prev() {

    }
    public void stopFresh() {

    }
    /**
     * Out-of-range indexes are ignored; with 5 items, index 5 or -1 changes nothing.
     */
    public void updateDataAtIndex(int index,String url) {
        if(index >= 0 && index<mBeans.size()) {
            mBeans.get(index).setUrl(url);
        }
    }
    /**
     * No null check here, so mVideoView must already be set.
     */
    public void openCache() {
        mVideoView.setCacheEnabled(true);
    }
    /**
     * Appends only when the list already has items; on an empty or null list the call does
     * nothing. Example: 3 existing and 2 new gives size 5, so the adapter is told of 2 items
     * inserted at position 3.
     */
    public void addDataAfter(List<VideoInfoModel> beans) {
        if (mBeans != null && mBeans.size() > 0) {
            mBeans.addAll(mBeans.size(),beans);
            mTiktok2Adapter.notifyItemRangeInserted(mBeans.size()-beans.size(),beans.size());
        }
    }
    /**
     * Replaces the whole list with the given reference rather than inserting, and refreshes the
     * adapter only when the new list is non-empty.
     */
    public void addDataBefore(List<VideoInfoModel> beans) {
        mBeans = beans;
        if (mBeans != null && mBeans.size() > 0) {
            mTiktok2Adapter.notifyDataSetChanged();
        }
    }
    public void clearCache() {
        if (mVideoView != null) {
            mVideoView.getmHelper().clearCache();
        }
    }
    public void start() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void replay() {
        if (mVideoView != null) {
            mVideoView.replay(true);
        }
    }

    public void seekTo(long time) {
        if (mVideoView != null) {
            mVideoView.seekTo(time);
        }
    }

    public Bitmap doScreenShot() {
        if (mVideoView != null) {
            return mVideoView.doScreenShot();
        }
        return null;
    }

    public long getDuration() {
        if (mVideoView != null) {
            return mVideoView.getDuration();
        }
        return 0;
    }

    public long getCurrentPosition() {
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Releases the player and empties the item list. Both steps are skipped together when
     * mVideoView is null.
     */
    public void stop() {
        if (mVideoView != null) {
            mVideoView.release();
            mBeans.clear();
        }
    }

    public boolean isFull() {
        if (mVideoView != null) {
            return mVideoView.isFullScreen();
        }
        return false;
    }

    /**
     * The long is cast to float and used for both channels; for example, 1 becomes 1.0f left and
     * right.
     */
    public void setVolume(long volume) {
        if (mVideoView != null) {
            mVideoView.setVolume((float) volume, (float) volume);
        }
    }
    public void setMuted(boolean action) {
        if (mVideoView != null) {
            mVideoView.setMute(action);
        }
    }

    public void setSpeed(long speed) {
        if (mVideoView != null) {
            mVideoView.setSpeed(speed);
        }
    }
    public void stopFullScreen() {
        if (mVideoView != null) {
            mVideoView.stopFullScreen();
        }
    }
    public void startFullScreen() {
        if (mVideoView != null) {
            mVideoView.startFullScreen();
        }
    }
    /**
     * Receives event payloads that always carry "code" and "text"; click events add "vid" and
     * "userInfo" from the current item.
     */
    public interface OnActionListener {
        void onClick(JSONObject obj);
    }
    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }
    /**
     * Handles two component types. "hongbao" positions and wires the shared hongbaoView.
     * "component" creates a new ImageTextButton tagged with its code. Other or empty types are
     * ignored.
     */
    public void addComponent(JSONObject component, UZModuleContext context) throws JSONException {
        String type = component.optString("type", "");
        int code = component.optInt("code", 0);
        // Position and size values are converted with UZUtility.dipToPix before they are used as
        // layout params.
        if (type.length() > 0) {
            if (type.equals("hongbao")) {
                boolean hidden = component.optBoolean("hidden", true);
                if (!hidden) {
                    int x =  UZUtility.dipToPix(component.optInt("x", 0));
                    int y =  UZUtility.dipToPix(component.optInt("y", 0));
                    int w =  UZUtility.dipToPix(component.optInt("w", 0));
                    int h =  UZUtility.dipToPix(component.optInt("h", 0));
                    // Rotation time defaults to 10 when "time" is absent.
                    int time = component.optInt("time", 10);
                    int finishCode = component.optInt("finishCode", 0);
                    hongbaoView.setVisibility(VISIBLE);

                    // The existing layout params are edited in place, which assumes hongbaoView
                    // sits in a FrameLayout; the cast fails otherwise.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hongbaoView.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    params.leftMargin = x;
                    params.topMargin = y;
                    hongbaoView.setLayoutParams(params);
                    hongbaoView.setTime(time);
                    // Completion reports finishCode, which was captured when this component was
                    // added, and carries no item data.
                    hongbaoView.setOnCompleteListener(new AroundCircleView.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            if (listener != null) {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("code", finishCode);
                                    ret.put("text", "红包旋转一圈事件");
                                    listener.onClick(ret);
                                } catch (JSONException e) {
                                }

                            }
                        }
                    });
                    hongbaoView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {
                                    // The item is read when the tap happens, so the payload
                                    // follows whatever mCurPos points to at that time.
                                    VideoInfoModel bean = mBeans.get(mCurPos);
                                    JSONObject ret = new JSONObject();
                                    ret.put("code", code);
                                    ret.put("text", "红包点击事件");
                                    ret.put("vid", bean.getVid());
                                    ret.put("userInfo", bean.getUserInfo());
                                    listener.onClick(ret);
                                } catch (JSONException e) {
                                }

                            }
                        }
                    });

                } else {
                    hongbaoView.setVisibility(INVISIBLE);
                    hongbaoView.stop();
                }
            }else if (type.equals("component")) {
                // The Integer code is autoboxed both here and in setTag below, so a re-added
                // component with the same code replaces the earlier one instead of stacking on it.
                View oldView = findViewWithTag(code);
                if (oldView != null) {
                    removeView(oldView);
                }
                boolean hidden = component.optBoolean("hidden", true);
                if (!hidden) {
                    int x = UZUtility.dipToPix(component.optInt("x", 0));
                    int y = UZUtility.dipToPix(component.optInt("y", 0));
                    int w = UZUtility.dipToPix(component.optInt("w", 0));
                    int h = UZUtility.dipToPix(component.optInt("h", 0));
                    // Alpha is read as a string and later parsed with Float.parseFloat, which
                    // throws NumberFormatException on non-numeric text.
                    String alpha = component.optString("alpha", "1.0");
                    int labelStyle = component.optInt("alignment", 0);
                    int cornerRadius = UZUtility.dipToPix(component.optInt("radius", 0));
                    int fontSize = component.optInt("textSize", 12);
                    int borderWidth = component.optInt("border", 0);
                    String text = component.optString("text", "");
                    String strokeColor = component.optString("borderColor",
                            "#01000000");
                    String titleColor = component.optString("textColor",
                            "#01000000");
                    String bgColor = component.optString("backgroundColor",
                            "#01000000");
                    String progressColor = component.optString("processColor",
                            "#01000000");
                    // Only values without a leading "#" are replaced by fallbacks; a value like
                    // "#zz" still reaches Color.parseColor, which throws IllegalArgumentException.
                    if (!strokeColor.startsWith("#")) {
                        strokeColor = "#01000000";
                    }
                    if (!titleColor.startsWith("#")) {
                        titleColor = "#000000";
                    }
                    if (!bgColor.startsWith("#")) {
                        bgColor = "#01000000";
                    }
                    if (!progressColor.startsWith("#")) {
                        progressColor = "#01000000";
                    }
                    // getJSONObject throws JSONException when "rect" is missing. The old view with
                    // this code has already been removed at that point, so the overlay ends up
                    // with neither the old nor the new view.
                    JSONObject imageRect = component.getJSONObject("rect");

                    String pic = component.optString("pic", "");
                    ImageTextButton imageButton = new ImageTextButton(getContext());
                    // Picture source choice: names ending in gif or GIF and http URLs go to
                    // setBackground as strings, "widget" paths are resolved through mContext into
                    // a local bitmap, and anything else leaves no picture. The gif test runs
                    // first, so a GIF under a widget path still takes the string route.
                    if (pic.endsWith("gif") || pic.endsWith("GIF")) {
                        imageButton.setBackground(pic);
                    } else if (pic.startsWith("widget")) {
                        Bitmap bitmap = UZUtility.getLocalImage(mContext
                                .makeRealPath(pic));
                        imageButton.setBackgroundImage(bitmap);
                    } else if (pic.startsWith("http")) {
                        imageButton.setBackground(pic);
                    }
                    imageButton.setText(text);
                    imageButton.setTextSize(fontSize);
                    imageButton.setTextColor(Color.parseColor(titleColor));
                    // The platform background is cleared to transparent before the button's own
                    // fill, alpha and progress colors are applied.
                    imageButton.setBackgroundColor(Color.TRANSPARENT);
                    imageButton.setBackgrundColor(
                            bgColor, Float.parseFloat(alpha), progressColor);
                    imageButton.setImageRect(imageRect);
                    setLabelTextPosition(imageButton.getTextView(), labelStyle);
                    imageButton.setRadius(cornerRadius);
                    imageButton.setStrokeWidth(borderWidth);
                    imageButton.setStrokeColor(Color.parseColor(strokeColor));
                    // The button is placed with absolute left and top margins inside this
                    // FrameLayout, sized to the converted w and h.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                    lp.leftMargin = x;
                    lp.topMargin = y;
                    imageButton.setTag(code);
                    if (hidden) {
                        imageButton.setVisibility(INVISIBLE);
                    } else {
                        imageButton.setVisibility(VISIBLE);
                    }
                    addView(imageButton, lp);
                    imageButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {
                                    // If mCurPos is outside mBeans, get throws
                                    // IndexOutOfBoundsException. That is not a JSONException, so
                                    // it is not caught here.
                                    VideoInfoModel bean = mBeans.get(mCurPos);

                                    JSONObject ret = new JSONObject();
                                    if (bean != null) {
                                        ret.put("code", code);
                                        ret.put("text", "自定义控件点击事件");
                                        ret.put("vid", bean.getVid());
                                        ret.put("userInfo", bean.getUserInfo());
                                    } else {
                                        ret.put("code", code);
                                        ret.put("text", "自定义控件点击事件");
                                    }


                                    listener.onClick(ret);
                                } catch (JSONException e) {
                                }
                            }

                        }
                    });
                }

            }
        }
    }

    /**
     * Maps alignment codes 0 to 9 to gravity flags on the button's text view. Any other code
     * leaves the current gravity unchanged; for example, 12 has no effect.
     */
    private void setLabelTextPosition(TextView label, int position) {
        if (position == 0) {
            label.setGravity(Gravity.CENTER);
        } else if (position == 1) {
            label.setGravity(Gravity.TOP);
        } else if (position == 2) {
            label.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (position == 3) {
            label.setGravity(Gravity.RIGHT);
        } else if (position == 4) {
            label.setGravity(Gravity.TOP | Gravity.CLIP_HORIZONTAL);
        } else if (position == 5) {
            label.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        } else if (position == 6) {
            label.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if (position == 7) {
            label.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        } else if (position == 8) {
            label.setGravity(Gravity.BOTTOM | Gravity.CLIP_HORIZONTAL);
        } else if (position == 9) {
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
        }
    }

    /**
     * Only "component" styles are handled, and only when currentSlideFullView is set. Children
     * that are ImageTextButtons with a matching Integer tag are removed, then the style is passed
     * to the slide view's addComponent.
     */
    public void addStyle(JSONObject style, UZModuleContext context) throws JSONException {
        String type = style.optString("type", "");
        if (!(type.length() > 0)) {
            return;
        }
        if (type.equals("component")) {
            if (currentSlideFullView != null) {
                int code = style.optInt("code", 0);
                int count = currentSlideFullView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View tmpView = currentSlideFullView.getChildAt(i);
                    if (!(tmpView instanceof ImageTextButton)) {
                        continue;
                    }
                    // The tag is cast to Integer and unboxed, so this comparison needs every
                    // ImageTextButton child to carry an Integer tag.
                    if (code == ((Integer) tmpView.getTag())) {
                        currentSlideFullView.removeView(tmpView);

                    }
                }
                currentSlideFullView.addComponent(style, context);
            }

        }
    }

    public void updateStyles(JSONArray styles, UZModuleContext context) throws JSONException {
        if (currentSlideFullView != null) {
            // The styles are stored on the current item before they are applied, so the item keeps
            // the latest array even when it is null or empty.
            VideoInfoModel bean = mBeans.get(mCurPos);
            bean.setmStyles(styles);
            if (styles != null && styles.length() > 0) {
                // Each style goes to the matching slide-view updater by its "type"; entries with
                // an empty or unrecognised type are skipped.
                for (int i = 0; i < styles.length(); i++) {
                    JSONObject style = styles.getJSONObject(i);
                    String type = style.optString("type", "");
                    if (!(type.length() > 0)) {
                        continue;
                    }
                    if (type.equals("music")) {
                        currentSlideFullView.updateMusic(style, context);
                    } else if (type.equals("avatar")) {
                        currentSlideFullView.updateAvatar(style, context);
                    } else if (type.equals("share")) {
                        currentSlideFullView.updateShare(style, context);
                    } else if (type.equals("comment")) {
                        currentSlideFullView.updateComment(style, context);
                    } else if (type.equals("like")) {
                        currentSlideFullView.updateLike(style, context);
                    } else if (type.equals("title")) {
                        currentSlideFullView.updateTitle(style);
                    } else if (type.equals("userName")) {
                        currentSlideFullView.updateUserName(style);
                    } else if (type.equals("musicName")) {
                        currentSlideFullView.updateMusicName(style);
                    } else if (type.equals("focus")) {
                        currentSlideFullView.updateFocus(style, context);
                    } else if (type.equals("component")) {
                        currentSlideFullView.addComponent(style, context);
                    }
                }
            }
        }
    }
    /**
     * The user info is stored on the current item even without a slide view. The view is refreshed
     * only when currentSlideFullView exists, and it gets the bean before updating.
     */
    public void updateUserInfo(JSONObject userInfo) {
        VideoInfoModel bean = mBeans.get(mCurPos);
        bean.setUserInfo(userInfo);
        if(currentSlideFullView!=null) {
            currentSlideFullView.setBean(bean);
            currentSlideFullView.updateUserInfo(mContext);
        }
    }
}
