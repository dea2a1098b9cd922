/*
 * Holds one playlist item. The title, thumbnail, URL, live flag, screen scale, quality and two ids
 * are fixed in the constructor, while request headers can be set afterwards.
 */
package com.ox.player.exo.player;

import java.util.Map;

/** One item of the playlist. */
public class VideoInfoModel {
    private final String title, thumb, url, quality, vid, uid;
    private final boolean isLive;
    private final int screenScale;
    /**
     * The constructor leaves this null, and only setHeaders fills it, so readers must handle null.
     */
    private Map<String, String> headers;

    public VideoInfoModel(String title, String thumb, String url, boolean isLive, int screenScale,
                          String quality, String vid, String uid) {
        this.title = title;
        this.thumb = thumb;
        this.url = url;
        this.isLive = isLive;
        this.screenScale = screenScale;
        this.quality = quality;
        this.vid = vid;
        this.uid = uid;
    }

    public String getTitle() { return title; }

    public String getThumb() { return thumb; }

    public String getUrl() { return url; }

    public boolean isLive() { return isLive; }

    public String getVid() { return vid; }

    public String getUid() { return uid; }

    /** Request headers for the url, or null when it has none. */
    public Map<String, String> getHeaders() { return headers; }

    /**
     * The given map is stored by reference, not copied.
     */
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }
}
