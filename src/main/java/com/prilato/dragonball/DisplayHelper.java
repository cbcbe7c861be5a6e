/*
 * Static helpers that read screen facts from a Context's resources: whether the screen size class
 * is large or bigger, and the width in pixels.
 */
package com.prilato.dragonball;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for the layout managers.
 */
final class DisplayHelper
{
    private DisplayHelper()
    {
    }

    /**
     * True for a screen layout size of large or more.
     */
    static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small
        // through normal and large to xlarge, so xlarge also passes, while an undefined size of 0
        // counts as not large.
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context)
    {
        // widthPixels follows the current orientation, so the value changes when the device
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
