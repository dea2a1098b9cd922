/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.ox.player.exo.player;

import android.util.Log;

/** The player's log. */
public class L {
    private static final String TAG = "OxPlayer";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
