/*
 * Draws translucent white 1-pixel dividers over a GridView's visible cells, after the children are
 * drawn so the lines land on top of them.
 */
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid with thin lines between its cells (the cast device list).
 */
public class LineGridView extends GridView {
    private final Paint mPaint = new Paint();

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x33FFFFFF);
        mPaint.setStrokeWidth(1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Clamped to at least 1 so the modulo below never divides by zero.
        int columns = Math.max(1, getNumColumns());
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // Every cell except the last in its row gets a right edge; with 3 columns, children 2,
            // 5 and 8 get none.
            if ((i + 1) % columns != 0) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), mPaint);
            }
            // Every cell gets a bottom line.
            canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), mPaint);
        }
    }
}
