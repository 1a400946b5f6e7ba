/*
 * Scales a colour's red, green and blue channels toward black while keeping alpha.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorShade {
    /** Darkens a colour by the given fraction (0 = unchanged, 1 = black). */
    public static int darken(int color, double amount) {
        // For amount 0.2, f is 0.8, so a red of 200 becomes 160; the int cast truncates fractions.
        double f = 1 - amount;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f), (int) (Color.blue(color) * f));
    }
}
