package com.m123.chat.android.library.utils;

import android.content.res.Resources;

/**
 * Unit conversions that need no context: the density is the one of the device screen.
 */
public class PixelUtils {

    /**
     * For example 200 dp gives 400 px at density 2.0.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
