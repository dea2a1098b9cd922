// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served).
// Placeholder: issue 6 makes this real.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TickSeekBar extends View {
    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
    }

    public int getProgress() {
        return 0;
    }
}
