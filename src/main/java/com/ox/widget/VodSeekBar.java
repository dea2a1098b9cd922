package com.ox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The player's seek bar; with drag off it ignores touches, so the user can't seek.
 */
public class VodSeekBar extends SeekBar {
    private boolean mDrag = true;

    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrag(boolean drag) {
        mDrag = drag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDrag && super.onTouchEvent(event);
    }
}
