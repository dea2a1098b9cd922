// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LineGridView extends GridView {
    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
