// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTextButton extends FrameLayout {
    public interface OnActionListener {
        void onClick(JSONObject object);
    }

    public ImageTextButton(Context context) {
        super(context);
    }

    public void setImageView(JSONArray images) {
    }

    public void setTextView(JSONArray texts) {
    }

    public void setBackgrundColor(String color, float alpha, int code) {
    }

    public void setRadius(int radius) {
    }

    public void setStrokeWidth(int width) {
    }

    public void setStrokeColor(int color) {
    }

    public void setOnActionListener(OnActionListener listener) {
    }
}
