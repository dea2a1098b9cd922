package com.gardavex.oxeplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.dcloud.uts.UTSAndroid;

import java.io.InputStream;

/**
 * The app's bundled files (under apps/&lt;appId&gt;/www) as images, and the configured scale mode.
 */
public class AssetUtil {
    private static final AssetUtil sInstance = new AssetUtil();
    private Context mContext;
    private String mBaseUrl = "";
    private int mScaleMode;

    public static AssetUtil getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    /**
     * The image at path: an absolute or file:// path as it is, else a path of the app's bundle,
     * looked up in the APK's assets under the base url, then in the runtime's resource folder.
     * Null when there is no such image.
     */
    public Bitmap getBitmap(String path) {
        if (path == null || path.isEmpty() || mContext == null) return null;
        if (path.startsWith("file://")) path = path.substring(7);
        if (path.startsWith("/")) return BitmapFactory.decodeFile(path);
        String relative = path.replaceFirst("^(\\./|_www/|/)", "");
        try (InputStream in = mContext.getAssets().open(mBaseUrl + "/" + relative)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return BitmapFactory.decodeFile(UTSAndroid.getResourcePath(relative));
        }
    }
}
