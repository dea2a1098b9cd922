// Placeholder: issue 6 makes this real.
package com.ox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VodSeekBar extends SeekBar {
    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrag(boolean drag) {
    }
}
