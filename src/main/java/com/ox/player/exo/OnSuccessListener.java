package com.ox.player.exo;

import org.json.JSONObject;

/**
 * The script side's event callback: YJVideoComponent hands every player event on to it.
 */
public interface OnSuccessListener {
    void onSuccess(JSONObject object);
}
