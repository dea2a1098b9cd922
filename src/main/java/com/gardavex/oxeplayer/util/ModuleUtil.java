/*
 * Turns a JSON array of playlist entries into VideoInfoModel objects, one per object element.
 * Every missing field gets a default of an empty string or 0, and the live flag is the same for
 * the whole list.
 */
package com.gardavex.oxeplayer.util;

import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleUtil {
    /**
     * The playlist items of data ({title, thumb, url, screenScale, quality, vid, uid, headers}) as
     * a list that may be changed; empty for null.
     */
    public static List<VideoInfoModel> getfixdList(JSONArray data, boolean isLive) {
        List<VideoInfoModel> list = new ArrayList<>();
        if (data == null) return list;
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            // Elements that are not objects, such as numbers or nulls in the array, are skipped
            // rather than producing an empty model.
            if (item == null) continue;
            VideoInfoModel model = new VideoInfoModel(item.optString("title", ""), item.optString("thumb", ""),
                    item.optString("url", ""), isLive, item.optInt("screenScale", 0), item.optString("quality", ""),
                    item.optString("vid", ""), item.optString("uid", ""));
            // Header values are read with optString, so a non-string value is stored as its string
            // form. With no headers object, setHeaders is not called at all.
            JSONObject headers = item.optJSONObject("headers");
            if (headers != null) {
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, headers.optString(key));
                }
                model.setHeaders(map);
            }
            list.add(model);
        }
        return list;
    }
}
