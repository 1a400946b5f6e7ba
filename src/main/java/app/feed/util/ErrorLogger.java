/*
 * Both methods write under the one TAG, so filtering logcat by it shows everything.
 */
package app.feed.util;

import android.util.Log;

/**
 * Writes caught exceptions and debug messages to logcat.
 */
public class ErrorLogger {
    private static final String TAG = "NewsToday";

    public static void logException(Throwable ex) {
        // valueOf passes the text "null" for exceptions without a message, so Log.e always gets a
        // string.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
