// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served).
// Placeholder: issue 6 makes this real.
package com.warkiz.tickseekbar;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
