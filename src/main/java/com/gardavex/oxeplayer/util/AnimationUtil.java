package com.gardavex.oxeplayer.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** Slides of a view by its own height. */
public class AnimationUtil {
    /** Up, out through its top edge. */
    public static Animation moveToViewTop() {
        return slide(0f, -1f);
    }

    /** Down, out through its bottom edge. */
    public static Animation moveToViewBottom() {
        return slide(0f, 1f);
    }

    private static Animation slide(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        return animation;
    }
}
