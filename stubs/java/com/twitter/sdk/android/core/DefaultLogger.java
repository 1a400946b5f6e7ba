/*
 * Stand-in for Twitter Kit (twitter-core), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.core;

/** The kit's logger at the given android.util.Log level; the stand-in logs nothing. */
public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
