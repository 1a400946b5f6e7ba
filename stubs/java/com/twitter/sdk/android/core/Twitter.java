/*
 * Stand-in for Twitter Kit (twitter-core), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.core;

/** The kit's entry point: the stand-in's timelines read their data file, so there is nothing to set up. */
public class Twitter {
    public static void initialize(TwitterConfig twitterConfig) {
    }
}
