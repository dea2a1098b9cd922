/*
 * Stateless helpers for the player's views: finding the activity behind a context, converting dp
 * to pixels, and formatting the wall clock and playback times as text.
 */
package com.ox.player.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayerUtils {
    /** The activity a context belongs to, or null. */
    public static Activity scanForActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) return (Activity) context;
            // Unwraps one ContextWrapper layer per pass; a context that is neither an activity nor
            // a wrapper ends the walk with null.
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }

    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The clock shown in full screen, e.g. 09:05. */
    public static String getCurrentSystemTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /** Milliseconds as m:ss-style text, e.g. 65000 → 01:05 and 3725000 → 1:02:05. */
    public static String stringForTime(int timeMs) {
        // Sub-second remainders are dropped, so 65999 ms still shows 01:05; minutes wrap at 60 and
        // hours are left unpadded.
        int total = timeMs / 1000;
        int h = total / 3600, m = total / 60 % 60, s = total % 60;
        return h > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
                : String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
}
