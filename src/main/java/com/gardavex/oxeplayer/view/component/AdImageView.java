/*
 * An image ad that sits in the player's control layer as a component but ignores every player
 * event. setAdImage sizes, places and loads the image. Only a tap on the image itself, not on the
 * surrounding frame, reaches the listener.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardavex.oxeplayer.util.UZUtility;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.widget.SmartImageView;

import org.json.JSONObject;

/**
 * The image ad over the player (config "ad"): the image at "url", placed at x, y with size w, h in
 * dp (a missing or zero size fills the player). A tap on it tells the listener.
 */
public class AdImageView extends FrameLayout implements IControlComponent {
    public interface AdImageListener {
        void onAdClick();
    }

    /**
     * The only child of the frame; its layout params, set in setAdImage, decide where the ad sits
     * inside the frame.
     */
    private final SmartImageView mImage;
    private AdImageListener mListener;

    public AdImageView(Context context) {
        super(context);
        mImage = new SmartImageView(context, null);
        // FIT_XY stretches the image to the given w and h, so an image with a different ratio is
        // distorted rather than cropped.
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setOnClickListener(v -> {
            if (mListener != null) mListener.onAdClick();
        });
        addView(mImage);
    }

    public void setAdImage(JSONObject ad) {
        // A w of 0 stays 0 after rounding and falls back to MATCH_PARENT below. A negative value
        // also falls back: -5 dp at density 2 gives (int) -9.5 = -9, which is not above 0.
        int w = UZUtility.dipToPix(getContext(), ad.optInt("w", 0));
        int h = UZUtility.dipToPix(getContext(), ad.optInt("h", 0));
        LayoutParams params = new LayoutParams(w > 0 ? w : LayoutParams.MATCH_PARENT, h > 0 ? h : LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START);
        // With a fixed size the margins move the image. With MATCH_PARENT they shrink it instead,
        // since the child then fills what is left of the frame.
        params.leftMargin = UZUtility.dipToPix(getContext(), ad.optInt("x", 0));
        params.topMargin = UZUtility.dipToPix(getContext(), ad.optInt("y", 0));
        mImage.setLayoutParams(params);
        mImage.setImageUrl(ad.optString("url", ""));
    }

    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

    /**
     * The empty callbacks below exist because the component interface requires them; the ad reacts
     * to no player state.
     */
    @Override
    public void attach(ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
