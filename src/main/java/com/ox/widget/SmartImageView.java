package com.ox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpTask;

/**
 * An ImageView that shows an image named by the script: an http(s) URL, downloaded off the main
 * thread, or a path of the app's bundle read through AssetUtil. An image that can't be had leaves
 * the current one.
 */
public class SmartImageView extends ImageView {
    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        if (url == null || url.isEmpty()) return;
        if (url.startsWith("http")) {
            new HttpTask(url, in -> {
                Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                if (bitmap != null) setImageBitmap(bitmap);
            }).execute();
        } else {
            Bitmap bitmap = AssetUtil.getInstance().getBitmap(url);
            if (bitmap != null) setImageBitmap(bitmap);
        }
    }
}
