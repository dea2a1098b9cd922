/*
 * Builds a vertical list of white, centred TextViews, one per item, inside a popup sized to its
 * content on a translucent black background. Each row's listener dismisses the popup first and
 * then reports the row's index. The listener is read only at tap time, so it may be set at any
 * point before a tap. Being focusable and outside-touchable lets a touch outside close the popup.
 */
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup list of items, each with an optional icon (0 for none); tapping one tells the listener
 * its index and closes the popup, tapping outside closes it.
 */
public class PopupMenuView extends PopupWindow {
    public interface OnMenuItemClickListener {
        void onClickItem(int index);
    }

    private OnMenuItemClickListener mListener;

    public PopupMenuView(Context context, String[] items, int[] icons) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.length; i++) {
            // Copied to a final local so each lambda reports its own row.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding * 2, padding, padding * 2, padding);
            // icons may be null or shorter than items; rows past its end, or with 0, get no icon.
            if (icons != null && i < icons.length && icons[i] != 0) {
                // The icon goes to the left of the text.
                item.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
            }
            item.setOnClickListener(v -> {
                dismiss();
                if (mListener != null) mListener.onClickItem(index);
            });
            list.addView(item);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 0xCC is the alpha byte, about 80% opaque black.
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }
}
