package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.oxeplayer.util.UZUtility;
import com.ox.widget.SmartImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button that the script describes: images ("pics") and texts ("texts") placed in it, a
 * background colour with its alpha, corner radius and stroke. Each entry of pics is
 * {pic, x, y, w, h} and each entry of texts {text, x, y, w, h, textSize, textColor}; positions
 * and sizes are dp inside the button, a missing or zero size fills it. A click sends
 * {code, text} to the listener.
 */
public class ImageTextButton extends FrameLayout {
    public interface OnActionListener {
        void onClick(JSONObject object);
    }

    private final GradientDrawable mBackground = new GradientDrawable();
    private int mCode;
    private int mStrokeWidth;
    private int mStrokeColor = Color.TRANSPARENT;

    public ImageTextButton(Context context) {
        super(context);
    }

    public void setImageView(JSONArray images) {
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject pic = images.optJSONObject(i);
            if (pic == null) continue;
            SmartImageView image = new SmartImageView(getContext(), null);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageUrl(pic.optString("pic", ""));
            addView(image, place(pic));
        }
    }

    public void setTextView(JSONArray texts) {
        for (int i = 0; texts != null && i < texts.length(); i++) {
            JSONObject item = texts.optJSONObject(i);
            if (item == null) continue;
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setText(item.optString("text", ""));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.optInt("textSize", 12));
            String color = item.optString("textColor", "#FFFFFF");
            text.setTextColor(Color.parseColor(color.startsWith("#") ? color : "#FFFFFF"));
            addView(text, place(item));
        }
    }

    private LayoutParams place(JSONObject item) {
        int w = UZUtility.dipToPix(getContext(), item.optInt("w", 0));
        int h = UZUtility.dipToPix(getContext(), item.optInt("h", 0));
        LayoutParams params = new LayoutParams(w > 0 ? w : LayoutParams.MATCH_PARENT, h > 0 ? h : LayoutParams.MATCH_PARENT);
        params.leftMargin = UZUtility.dipToPix(getContext(), item.optInt("x", 0));
        params.topMargin = UZUtility.dipToPix(getContext(), item.optInt("y", 0));
        return params;
    }

    /** The background colour at alpha (0 to 1), and the code that a click reports. */
    public void setBackgrundColor(String color, float alpha, int code) {
        mCode = code;
        mBackground.setColor(Color.parseColor(color));
        mBackground.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
        setBackground(mBackground);
    }

    public void setRadius(int radius) {
        mBackground.setCornerRadius(radius);
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setOnActionListener(OnActionListener listener) {
        setOnClickListener(v -> {
            if (listener == null) return;
            try {
                JSONObject json = new JSONObject();
                json.put("code", mCode);
                json.put("text", "自定义控件点击事件");
                listener.onClick(json);
            } catch (JSONException e) {
            }
        });
    }
}
