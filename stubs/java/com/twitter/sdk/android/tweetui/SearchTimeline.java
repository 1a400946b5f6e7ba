/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The tweets whose text holds every word of the query (any case). */
public class SearchTimeline implements Timeline<Tweet> {
    final String query;

    SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public List<Tweet> load() {
        // Each query word must occur in tweet text from the JSON file; Twitter Kit sends the query
        // to Twitter's search API.
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Tweet> result = new ArrayList<>();
        for (Tweet tweet : TwitterData.read().tweets) {
            String text = tweet.text.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                result.add(tweet);
            }
        }
        return result;
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
