/*
 * Converts dp to pixels, rounding to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to
 * 28.
 */
package com.gardavex.oxeplayer.util;

import android.content.Context;

public class UZUtility {
    /** Density-independent pixels to pixels. */
    public static int dipToPix(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
