package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title: while it needs focus (in full screen) a long text scrolls as a marquee, without the
 * view taking the focus.
 */
public class MarqueeTextView extends TextView {
    private boolean mNeedFocus;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedFocus(boolean needFocus) {
        mNeedFocus = needFocus;
        setSelected(needFocus);
    }

    @Override
    public boolean isFocused() {
        return mNeedFocus;
    }
}
