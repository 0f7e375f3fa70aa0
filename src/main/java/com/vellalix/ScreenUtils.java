/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources; the private constructor keeps the class from being instantiated.
 */
package com.vellalix;

import android.content.Context;

final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * A smallest width of 600dp or more.
     */
    static boolean isTablet(Context context)
    {
        // smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context)
    {
        // widthPixels follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
