// Stand-in for the dominantcolors library's Util (not served by any registry here): text colour for a background.
package com.dominantcolors;

import android.graphics.Color;

public class Util {

    /**
     * Black or white, whichever contrasts more with the given colour: black above a relative luminance of
     * 0.179, where the contrast ratios against black and white are equal.
     */
    public static int getTextColorForBackground(int color) {
        return Color.luminance(color) > 0.179f ? Color.BLACK : Color.WHITE;
    }
}
