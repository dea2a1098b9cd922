// Stand-in for the TickSeekBar library (com.warkiz.tickseekbar, not served): what one move reports.
package com.warkiz.tickseekbar;

public class SeekParams {
    public int progress;
    public boolean fromUser;
}
