/*
 * Parses metadata colour strings and picks black or white text for a background.
 */
package app.core.util;

import android.graphics.Color;

/**
 * Colour strings of the metadata ("#RRGGBB") and the text colour that reads on them.
 */
public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White on dark backgrounds, black on light ones. */
    public static int getContrastColor(String bgColor) {
        int color = Color.parseColor(bgColor);
        // The weights 0.299, 0.587 and 0.114 are the Rec. 601 luma; pure red scores 0.299, under
        // 0.5, so it gets white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
