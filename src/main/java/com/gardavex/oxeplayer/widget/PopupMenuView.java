// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.widget.PopupWindow;

public class PopupMenuView extends PopupWindow {
    public interface OnMenuItemClickListener {
        void onClickItem(int index);
    }

    public PopupMenuView(Context context, String[] items, int[] icons) {
        super(context);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    }
}
