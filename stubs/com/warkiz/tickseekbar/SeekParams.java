// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served).
// Placeholder: issue 6 makes this real.
package com.warkiz.tickseekbar;

public class SeekParams {
    public int progress;
    public boolean fromUser;
}
