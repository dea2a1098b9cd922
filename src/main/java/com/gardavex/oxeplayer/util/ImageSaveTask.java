/*
 * Writes a bitmap into the shared image collection as a JPEG on a background thread, then hides
 * the preview view on the main thread. doInBackground first inserts a media store row and then
 * streams the compressed bitmap into that row's URI. Any failure along the way returns null.
 * onPostExecute ignores the URI, so the preview is hidden whether or not the save worked.
 */
package com.gardavex.oxeplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;

/**
 * Saves a screenshot as a JPEG in the media store (DCIM/king) off the main thread, then hides the
 * preview that showed it.
 */
@SuppressWarnings("deprecation")
public class ImageSaveTask extends AsyncTask<Void, Void, Uri> {
    private final Context mContext;
    private final ImageView mPreview;
    private final Bitmap mBitmap;

    public ImageSaveTask(Context context, ImageView preview, Bitmap bitmap) {
        // Only the application context is kept, since the content resolver calls need no activity.
        mContext = context.getApplicationContext();
        mPreview = preview;
        mBitmap = bitmap;
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        if (mBitmap == null) return null;
        ContentValues values = new ContentValues();
        // Each name carries the current millisecond count, which keeps successive saves from
        // sharing a name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "king_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The relative path column is only set from API level Q, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/king");
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row, and nothing is written then.
        if (uri == null) return null;
        try (OutputStream out = mContext.getContentResolver().openOutputStream(uri)) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        mPreview.setVisibility(View.GONE);
    }
}
