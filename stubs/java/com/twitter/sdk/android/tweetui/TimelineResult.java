/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    /**
     * Only the items are held; Twitter Kit's TimelineResult also carries a paging cursor.
     */
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
