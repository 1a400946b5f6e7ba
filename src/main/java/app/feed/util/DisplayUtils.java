/*
 * Converts dp to pixels and rounds; for example, 8 dp at density 2.75 gives 22 px.
 */
package app.feed.util;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
