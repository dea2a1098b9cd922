// Placeholder: issue 9 makes this real.
package com.ox.player.exo;

import android.content.Context;

import org.json.JSONObject;

public class OxModule {
    private static OxModule sInstance;

    public static OxModule getInstance(Context context) {
        if (sInstance == null) sInstance = new OxModule();
        return sInstance;
    }

    public void addCacheDatas(JSONObject data) {
    }

    public void clearCache() {
    }
}
