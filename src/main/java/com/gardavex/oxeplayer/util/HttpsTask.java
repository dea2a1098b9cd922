package com.gardavex.oxeplayer.util;

import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Downloads two files (an icon's two states) off the main thread and hands both to the callback
 * on the main thread; a failed one is null.
 */
@SuppressWarnings("deprecation")
public class HttpsTask extends AsyncTask<Void, Void, InputStream[]> {
    public interface ICallback {
        void getInputStream(InputStream inputStream1, InputStream inputStream2);
    }

    private final String mUrl1, mUrl2;
    private final ICallback mCallback;

    public HttpsTask(String url1, String url2, ICallback callback) {
        mUrl1 = url1;
        mUrl2 = url2;
        mCallback = callback;
    }

    @Override
    protected InputStream[] doInBackground(Void... voids) {
        return new InputStream[]{HttpTask.download(mUrl1), HttpTask.download(mUrl2)};
    }

    @Override
    protected void onPostExecute(InputStream[] streams) {
        mCallback.getInputStream(streams[0], streams[1]);
    }
}
