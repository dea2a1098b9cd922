package com.ox.player.exo;

import android.content.Context;
import android.net.Uri;

import com.gardavex.oxeplayer.util.ModuleUtil;
import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video cache: downloads playlist items ({data:[{url, headers, …}]}) one after another in the
 * background into a folder of the app's cache; a video view with the cache on plays an item whose
 * download is complete from its file.
 */
public class OxModule {
    private static OxModule sInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private File mDir;

    /** The cache of the given context's app. */
    public static synchronized OxModule getInstance(Context context) {
        if (sInstance == null) sInstance = new OxModule();
        sInstance.mDir = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        return sInstance;
    }

    public void addCacheDatas(JSONObject data) {
        for (VideoInfoModel item : ModuleUtil.getfixdList(data.optJSONArray("data"), false)) {
            if (!item.getUrl().isEmpty()) {
                File file = cacheFile(item.getUrl());
                mExecutor.execute(() -> download(item.getUrl(), item.getHeaders(), file));
            }
        }
    }

    /** Deletes every cached and partly downloaded file. */
    public void clearCache() {
        File[] files = mDir.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /** The cached file's uri when the url's download is complete, else the url. */
    public String getPlayUrl(String url) {
        File file = cacheFile(url);
        return file.isFile() ? Uri.fromFile(file).toString() : url;
    }

    private File cacheFile(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(mDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Downloads into a part file and renames it when complete; a failed download leaves nothing. */
    private static void download(String url, Map<String, String> headers, File file) {
        File part = new File(file.getPath() + ".part");
        if (file.isFile()) return;
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            if (!part.renameTo(file)) part.delete();
        } catch (Exception e) {
            part.delete();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
