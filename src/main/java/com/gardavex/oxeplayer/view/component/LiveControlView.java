/*
 * Builds a live-stream control bar in code and keeps it in step with the player. The frame itself
 * becomes visible only once playback is playing. It is hidden for idle, preparing, prepared, error
 * or aborted starts. The inner bar follows the controller's show and hide, and it is hidden while
 * the screen is locked. Buttons from setStyles go into one of two layers, one for the normal
 * screen and one for full screen, which onPlayerStateChanged swaps. The play and full-screen icons
 * are state lists whose selected state means playing or full screen. Their icons come from assets
 * or are downloaded in pairs.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.widget.SmartImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bottom bar of a live stream: back, play/pause, the script's own buttons ("styles" entries of
 * type "small" for the normal screen, "full" for full screen) and full screen; no seek bar. It
 * follows the controller's show and hide, and sends back (code 0) and button clicks (the button's
 * JSON with its "data") to its listener.
 */
public class LiveControlView extends FrameLayout implements IControlComponent {
    public interface OnActionListener {
        void onClick(JSONObject object);
    }

    private ControlWrapper mControlWrapper;
    private OnActionListener mListener;
    private final LinearLayout mBar;
    private final SmartImageView mBack, mPlay, mFull;
    private final FrameLayout mSmallButtons, mFullButtons;
    /**
     * Set once a play style has given the play button its icons, so that setStartStyle no longer
     * replaces them.
     */
    private boolean mPlayStyled;

    public LiveControlView(Context context) {
        super(context);
        setVisibility(GONE);
        mBar = new LinearLayout(context);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(0x99000000);
        mBar.setVisibility(GONE);
        int size = PlayerUtils.dp2px(context, 40);
        // The bar is 40 dp high at the bottom of the frame, and every fixed icon inside it is 40
        // dp square.
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM));
        // Children are added in call order, so from start to end the bar runs back, play, small
        // buttons, full-screen buttons, then full screen.
        mBack = icon(R.drawable.dkplayer_ic_back, size);
        mBack.setVisibility(GONE);
        mBack.setOnClickListener(v -> {
            try {
                JSONObject json = new JSONObject().put("text", "返回按钮点击事件").put("code", 0);
                if (mListener != null) mListener.onClick(json);
            } catch (JSONException e) {
            }
        });
        mPlay = icon(R.drawable.dkplayer_selector_play_button, size);
        // Both the play and the full-screen clicks use mControlWrapper directly, so attach() must
        // have run before either icon can be tapped.
        mPlay.setOnClickListener(v -> mControlWrapper.togglePlay());
        mSmallButtons = new FrameLayout(context);
        // Width 0 with weight 1 makes the button layers share the space between the fixed icons. A
        // GONE layer takes none of it, so the visible layer spans all of that space.
        mBar.addView(mSmallButtons, new LinearLayout.LayoutParams(0, size, 1));
        mFullButtons = new FrameLayout(context);
        mFullButtons.setVisibility(GONE);
        mBar.addView(mFullButtons, new LinearLayout.LayoutParams(0, size, 1));
        mFull = icon(R.drawable.dkplayer_selector_full_screen_button, size);
        mFull.setOnClickListener(v -> mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext())));
    }

    private SmartImageView icon(int drawable, int size) {
        SmartImageView view = new SmartImageView(getContext(), null);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageResource(drawable);
        mBar.addView(view, new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /** The buttons: {type "small"/"full", code, hidden, x, y, w, h, pics, texts, backgroundColor, alpha, radius, border, borderColor, data}. */
    public void setStyles(JSONArray styles) {
        // A null styles array adds nothing. Entries whose type is neither small nor full are
        // skipped.
        for (int i = 0; styles != null && i < styles.length(); i++) {
            JSONObject json = styles.optJSONObject(i);
            if (json == null) continue;
            String type = json.optString("type", "");
            if (!type.equals("small") && !type.equals("full")) continue;
            FrameLayout parent = type.equals("small") ? mSmallButtons : mFullButtons;
            int code = json.optInt("code", 0);
            // Buttons are tagged with their Integer code, so an entry with the same code in the
            // same layer removes the old button first. A hidden entry only removes it, and a
            // missing hidden field counts as hidden.
            View old = parent.findViewWithTag(code);
            if (old != null) parent.removeView(old);
            if (json.optBoolean("hidden", true)) continue;
            // Colors that do not start with # fall back to the default string, so named colors are
            // never used.
            String background = json.optString("backgroundColor", "#01000000");
            String border = json.optString("borderColor", "#01000000");
            final JSONObject data = json.optJSONObject("data");
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(json.optJSONArray("pics"));
            button.setTextView(json.optJSONArray("texts"));
            button.setBackgrundColor(background.startsWith("#") ? background : "#01000000",
                    Float.parseFloat(json.optString("alpha", "1.0")), code);
            button.setRadius(UZUtility.dipToPix(getContext(), json.optInt("radius", 0)));
            // border is passed through as it is, not converted from dp as radius and the position
            // values are.
            button.setStrokeWidth(json.optInt("border", 0));
            button.setStrokeColor(Color.parseColor(border.startsWith("#") ? border : "#01000000"));
            button.setTag(code);
            // The button's click JSON gets this entry's data added, or an empty object when the
            // entry had none, before it reaches the listener.
            button.setOnActionListener(object -> {
                try {
                    object.put("data", data != null ? data : new JSONObject());
                } catch (JSONException e) {
                }
                if (mListener != null) mListener.onClick(object);
            });
            // Width and height default to 0, so an entry without w or h gets a button of zero
            // size.
            LayoutParams params = new LayoutParams(UZUtility.dipToPix(getContext(), json.optInt("w", 0)),
                    UZUtility.dipToPix(getContext(), json.optInt("h", 0)));
            params.leftMargin = UZUtility.dipToPix(getContext(), json.optInt("x", 0));
            params.topMargin = UZUtility.dipToPix(getContext(), json.optInt("y", 0));
            parent.addView(button, params);
        }
    }

    public void showBack(boolean show) {
        mBack.setVisibility(show ? VISIBLE : GONE);
    }

    /** {fullIcon, smallIcon}: the full-screen button's icon, and its icon while in full screen. */
    public void setFullStyle(JSONObject style) {
        if (style != null) setSelector(mFull, style.optString("fullIcon", ""), style.optString("smallIcon", ""));
    }

    /** {pauseIcon, playIcon}: the play button's icon while paused, and while playing. */
    public void setPlayStyle(JSONObject style) {
        // mPlayStyled records whether both icons were given. For http icons it is already true
        // before the download finishes.
        if (style != null) mPlayStyled = setSelector(mPlay, style.optString("pauseIcon", ""), style.optString("playIcon", ""));
    }

    /** The play button's icon, when no play style gave it one. */
    public void setStartStyle(String icon) {
        // Ignored once a play style has succeeded, so the two-state icons are not replaced by this
        // single icon.
        if (!mPlayStyled) mPlay.setImageUrl(icon);
    }

    private boolean setSelector(ImageView view, String normal, String selected) {
        // Both icons are needed. If either is empty, nothing changes and false is returned.
        if (normal.isEmpty() || selected.isEmpty()) return false;
        // The pair is downloaded only when both are http URLs; otherwise both names go to the
        // asset lookup.
        if (normal.startsWith("http") && selected.startsWith("http")) {
            new HttpsTask(normal, selected, (in1, in2) -> {
                if (in1 != null && in2 != null) {
                    // The callback runs on the main thread, so the drawable can be set here. If
                    // either download failed, the old icon stays.
                    setSelector(view, BitmapFactory.decodeStream(in1), BitmapFactory.decodeStream(in2));
                }
            }).execute();
            return true;
        }
        return setSelector(view, AssetUtil.getInstance().getBitmap(normal), AssetUtil.getInstance().getBitmap(selected));
    }

    private boolean setSelector(ImageView view, Bitmap normal, Bitmap selected) {
        if (normal == null || selected == null) return false;
        StateListDrawable drawable = new StateListDrawable();
        // The selected entry is added first because a state list uses its first matching entry,
        // and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(getResources(), selected));
        drawable.addState(new int[]{}, new BitmapDrawable(getResources(), normal));
        view.setImageDrawable(drawable);
        return true;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        mBar.setVisibility(isVisible ? VISIBLE : GONE);
        if (anim != null) mBar.startAnimation(anim);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case ExoVideoView.STATE_ERROR:
            case ExoVideoView.STATE_IDLE:
            case ExoVideoView.STATE_PREPARING:
            case ExoVideoView.STATE_PREPARED:
            case ExoVideoView.STATE_START_ABORT:
                setVisibility(GONE);
                break;
            case ExoVideoView.STATE_PLAYING:
                // Selected means playing, which shows the selector's second icon. This is also the
                // only place where the frame becomes visible.
                mPlay.setSelected(true);
                setVisibility(VISIBLE);
                break;
            case ExoVideoView.STATE_PAUSED:
                mPlay.setSelected(false);
                break;
            case ExoVideoView.STATE_BUFFERING:
            case ExoVideoView.STATE_BUFFERED:
                // Buffering says nothing about play or pause, so the wrapper's own playing state
                // decides the icon.
                mPlay.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Any player state other than full screen shows the small layer and the normal full-screen
        // icon.
        boolean full = playerState == ExoVideoView.PLAYER_FULL_SCREEN;
        mFull.setSelected(full);
        mFullButtons.setVisibility(full ? VISIBLE : GONE);
        mSmallButtons.setVisibility(full ? GONE : VISIBLE);
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides the bar and unlocking shows it, without animation, whatever the
        // controller's visibility was before.
        onVisibilityChanged(!isLocked, null);
    }
}
