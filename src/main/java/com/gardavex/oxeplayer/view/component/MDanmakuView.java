package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.ExoVideoView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment layer over the video. Each comment scrolls from the right edge to the left on the
 * first free line from the top, starting when the clock reaches its time. The clock runs while the
 * player plays (the play states come through the controller), starts from the player's position
 * once it is prepared, and is set by seekTo. Hidden until show().
 */
public class MDanmakuView extends View implements IControlComponent {
    /** Time a comment takes to cross the view at speed factor 1. */
    private static final long DURATION = 3800;

    private static class Danmaku {
        final long time;
        final String text;
        final int color, size;
        int line = -1; // -1 not placed yet, -2 found no free line
        float width;

        Danmaku(long time, String text, int color, int size) {
            this.time = time;
            this.text = text;
            this.color = color;
            this.size = size;
        }
    }

    private final List<Danmaku> mDanmakus = new ArrayList<>(); // sorted by time
    private final List<Danmaku> mLast = new ArrayList<>(); // the latest comment on each line
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ControlWrapper mControlWrapper;
    private long mBase;
    private long mStartedAt = -1; // uptime when the clock last started, -1 while it stands
    private boolean mPrepared;
    private float mSpeed = 1.2f, mScale = 1.2f; // as the settings panel's tick 3, where it opens
    private int mAreaPercent = 100;

    public MDanmakuView(Context context) {
        super(context);
        mPaint.setShadowLayer(3, 0, 0, Color.BLACK);
        setVisibility(GONE);
    }

    /** Ready once it is on a player's controller, where its clock is. */
    public boolean isViewReady() {
        return mControlWrapper != null;
    }

    private long now() {
        return mStartedAt < 0 ? mBase : mBase + SystemClock.uptimeMillis() - mStartedAt;
    }

    private void run(boolean on) {
        if (on == mStartedAt >= 0) return;
        mBase = now();
        mStartedAt = on ? SystemClock.uptimeMillis() : -1;
        invalidate();
    }

    /** Sets the clock; the comments are laid out again from there. */
    public void seekTo(long time) {
        mBase = time;
        if (mStartedAt >= 0) mStartedAt = SystemClock.uptimeMillis();
        relayout();
    }

    private void relayout() {
        for (Danmaku d : mDanmakus) d.line = -1;
        mLast.clear();
        invalidate();
    }

    /**
     * Comments keep to the lines that fit in the top percent % (the settings panel's area) of the
     * height, which is this view's own, so that it follows full screen.
     */
    public void setMaximumLines(int percent, int height) {
        mAreaPercent = percent;
        relayout();
    }

    /** Multiplies the crossing time: above 1 is slower. */
    public void setScrollSpeed(float factor) {
        mSpeed = factor;
        relayout();
    }

    /** Multiplies every comment's text size. */
    public void setTextSize(float scale) {
        mScale = scale;
        relayout();
    }

    public void show() {
        setVisibility(VISIBLE);
        relayout();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void removeAllLiveDanmakus() {
        mDanmakus.clear();
        relayout();
    }

    /** Entries are {time,text,color,size}; an entry without a time gets the given one. */
    public void addDanmakuList(JSONArray list, int time) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            addDanmaku(json.optInt("time", time), json.optString("text", ""), json.optString("color", "#FFFFFF"),
                    json.optInt("size", 14));
        }
    }

    /** time in ms on the clock, color as "#RRGGBB", size in sp. */
    public void addDanmaku(int time, String text, String color, int size) {
        int i = mDanmakus.size();
        while (i > 0 && mDanmakus.get(i - 1).time > time) i--;
        mDanmakus.add(i, new Danmaku(time, text, Color.parseColor(color), size));
        invalidate();
    }

    private float px(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp * mScale, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        relayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = now(), duration = (long) (DURATION * mSpeed);
        int width = getWidth();
        float lineHeight = px(14) * 1.4f, gap = px(14);
        int lines = (int) (getHeight() * mAreaPercent / 100 / lineHeight);
        for (Danmaku d : mDanmakus) {
            if (d.time > now) break;
            long shown = now - d.time;
            if (shown >= duration || d.line == -2) continue;
            mPaint.setTextSize(px(d.size));
            d.width = mPaint.measureText(d.text);
            float x = width - shown * (width + d.width) / duration;
            if (d.line == -1) {
                d.line = -2;
                for (int l = 0; l < lines; l++) {
                    Danmaku last = l < mLast.size() ? mLast.get(l) : null;
                    if (last == null || width - (now - last.time) * (width + last.width) / duration + last.width + gap <= x) {
                        d.line = l;
                        if (l < mLast.size()) mLast.set(l, d); else mLast.add(d);
                        break;
                    }
                }
                if (d.line == -2) continue;
            }
            mPaint.setColor(d.color);
            canvas.drawText(d.text, x, (d.line + 1) * lineHeight - mPaint.descent(), mPaint);
        }
        if (mStartedAt >= 0) postInvalidateOnAnimation();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    /** Runs the clock while the player plays; it starts from the player's position after preparing. */
    @Override
    public void onPlayStateChanged(int playState) {
        if (playState == ExoVideoView.STATE_PLAYING && mPrepared) {
            mPrepared = false;
            seekTo(mControlWrapper.getCurrentPosition());
        }
        if (playState == ExoVideoView.STATE_PREPARED) mPrepared = true;
        if (playState == ExoVideoView.STATE_IDLE) seekTo(0);
        run(playState == ExoVideoView.STATE_PLAYING
                || playState == ExoVideoView.STATE_BUFFERED && mControlWrapper.isPlaying());
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
