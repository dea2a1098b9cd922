// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served): the bar's listener.
package com.warkiz.tickseekbar;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
