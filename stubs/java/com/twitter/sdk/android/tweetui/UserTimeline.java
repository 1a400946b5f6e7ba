/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;
import java.util.List;

/** The tweets of one user; an unknown user fails. */
public class UserTimeline implements Timeline<Tweet> {
    final String screenName;
    final int maxItemsPerRequest;

    UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    public List<Tweet> load() {
        TwitterData data = TwitterData.read();
        if (screenName == null || !data.hasUser(screenName)) {
            throw new TwitterException("Unknown user: " + screenName);
        }
        // maxItemsPerRequest caps the whole result, since there is only one load; in Twitter Kit
        // it is the size of each page fetched.
        return data.tweetsBy(Collections.singletonList(screenName), maxItemsPerRequest);
    }

    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
