/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;

import java.util.List;

/** A source of items, newest first; load() runs off the main thread. */
public interface Timeline<T> {
    /**
     * One blocking call returns every item; Twitter Kit's Timeline instead pages through next and
     * previous with callbacks.
     */
    List<T> load() throws TwitterException;
}
