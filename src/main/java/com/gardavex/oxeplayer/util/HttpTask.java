/*
 * The task runs download on AsyncTask's background thread and passes its result to the callback
 * from onPostExecute. download reads the whole body into memory and returns a ByteArrayInputStream
 * over it. So the callback reads bytes already fetched, after the connection has been closed.
 */
package com.gardavex.oxeplayer.util;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file off the main thread and hands its bytes to the callback on the main thread
 * (null when the download fails).
 */
@SuppressWarnings("deprecation")
public class HttpTask extends AsyncTask<Void, Void, InputStream> {
    public interface ICallback {
        void getInputStream(InputStream in);
    }

    private final String mUrl;
    private final ICallback mCallback;

    public HttpTask(String url, ICallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    protected InputStream doInBackground(Void... voids) {
        return download(mUrl);
    }

    @Override
    protected void onPostExecute(InputStream in) {
        mCallback.getInputStream(in);
    }

    static InputStream download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 5 s and each read may wait up to 10 s; either timeout ends
            // in null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body. Until then, up to 8192 bytes are copied
                // per pass.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return new ByteArrayInputStream(out.toByteArray());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure gives null, including a malformed URL or an HTTP error status that makes
            // getInputStream throw.
            return null;
        }
    }
}
