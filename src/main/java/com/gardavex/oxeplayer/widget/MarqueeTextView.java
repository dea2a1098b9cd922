// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedFocus(boolean needFocus) {
    }
}
