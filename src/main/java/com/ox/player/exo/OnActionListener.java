package com.ox.player.exo;

import org.json.JSONObject;

/**
 * Receives the player's events and button clicks as JSON objects whose "code" names the event.
 */
public interface OnActionListener {
    void onClick(JSONObject object);
}
