package com.dranorex.fnddjtare;

import android.content.Context;

/**
 * The display measures that ColumnGridLayoutManager goes by.
 */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /** A display at least 600dp wide in its current orientation. */
    static boolean isWideDisplay(Context context)
    {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    static int getDisplayWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
