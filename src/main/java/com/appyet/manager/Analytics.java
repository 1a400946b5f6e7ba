/*
 * Logs each screen name to the Android log under the tag Analytics, nothing more.
 */
package com.appyet.manager;

import android.util.Log;

/**
 * Stand-in for an analytics service: screen names are only logged.
 */
public class Analytics {
    public void trackScreen(String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }
}
