/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

/** The tweets of the members of a list, named by its slug and its owner; an unknown list fails. */
public class TwitterListTimeline implements Timeline<Tweet> {
    final String slug;
    final String ownerScreenName;

    TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    public List<Tweet> load() {
        TwitterData data = TwitterData.read();
        for (TwitterData.TweetList list : data.lists) {
            if (list.slug.equalsIgnoreCase(slug) && list.ownerScreenName.equalsIgnoreCase(ownerScreenName)) {
                // Members' tweets come back all at once and uncapped; Twitter Kit pages the list's
                // statuses from the API.
                return data.tweetsBy(list.memberScreenNames, Integer.MAX_VALUE);
            }
        }
        throw new TwitterException("Unknown list: " + ownerScreenName + "/" + slug);
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
