package com.dranorex.fnddjtare;

/**
 * The attribute sets that the app's own views read from their layouts.
 */
final class ViewAttributes
{
    static final class Styleable
    {
        /** Index 0: animationDuration, in milliseconds. */
        static final int[] SlidingPanel = { R.attr.animationDuration };
    }
}
