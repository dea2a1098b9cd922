// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served): a bar of ticks 1 to 5
// that a touch moves along; it reports the tick while it moves (onSeeking) and at the ends of the
// touch. Only the members that the player's danmaku settings call.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TickSeekBar extends View {
    private static final int MIN = 1, MAX = 5;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress = 3;
    private OnSeekChangeListener mListener;

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /** The tick nearest to x: the ticks are spread evenly over the padded width. */
    private int tickAt(float x) {
        float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int tick = MIN + Math.round((x - getPaddingLeft()) / width * (MAX - MIN));
        return Math.max(MIN, Math.min(MAX, tick));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                seek(tickAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                seek(tickAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                seek(tickAt(event.getX()));
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    private void seek(int tick) {
        if (tick == mProgress) return;
        mProgress = tick;
        invalidate();
        if (mListener != null) {
            SeekParams params = new SeekParams();
            params.progress = tick;
            params.fromUser = true;
            mListener.onSeeking(params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + 8, right = getWidth() - getPaddingRight() - 8, y = getHeight() / 2f;
        float step = (right - left) / (MAX - MIN);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(4);
        canvas.drawLine(left, y, right, y, mPaint);
        for (int i = MIN; i <= MAX; i++) {
            mPaint.setColor(i <= mProgress ? Color.RED : Color.LTGRAY);
            canvas.drawCircle(left + (i - MIN) * step, y, i == mProgress ? 10 : 5, mPaint);
        }
    }
}
