/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/** The tweets of one collection, in the data's order of tweets; an unknown collection fails. */
public class CollectionTimeline implements Timeline<Tweet> {
    final Long collectionId;

    CollectionTimeline(Long collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * load rereads the data file on each call and returns every match at once; Twitter Kit's
     * timelines page instead through next and previous with a callback.
     */
    @Override
    public List<Tweet> load() {
        TwitterData data = TwitterData.read();
        for (TwitterData.TweetCollection collection : data.collections) {
            if (collection.id == collectionId) {
                List<Tweet> result = new ArrayList<>();
                for (Tweet tweet : data.tweets) {
                    if (collection.tweetIds.contains(tweet.id)) {
                        result.add(tweet);
                    }
                }
                return result;
            }
        }
        throw new TwitterException("Unknown collection: " + collectionId);
    }

    public static class Builder {
        private Long collectionId;

        public Builder id(Long collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        public CollectionTimeline build() {
            return new CollectionTimeline(collectionId);
        }
    }
}
