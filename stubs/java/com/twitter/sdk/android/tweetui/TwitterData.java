/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The users, tweets, collections and lists that the stand-in serves: twitter/tweets.json on the class path. */
class TwitterData {
    static class TweetCollection {
        long id;
        List<Long> tweetIds;
    }

    static class TweetList {
        String slug;
        String ownerScreenName;
        List<String> memberScreenNames;
    }

    List<User> users = new ArrayList<>();
    List<Tweet> tweets = new ArrayList<>();
    List<TweetCollection> collections = new ArrayList<>();
    List<TweetList> lists = new ArrayList<>();

    static TwitterData read() {
        try (InputStream in = TwitterData.class.getResourceAsStream("/twitter/tweets.json")) {
            if (in == null) {
                throw new TwitterException("twitter/tweets.json is missing");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                TwitterData data = new Gson().fromJson(reader, TwitterData.class);
                Collections.sort(data.tweets, (a, b) -> Long.compare(b.id, a.id));
                return data;
            }
        } catch (java.io.IOException ex) {
            throw new TwitterException(ex.getMessage());
        }
    }

    boolean hasUser(String screenName) {
        for (User user : users) {
            if (user.screenName.equalsIgnoreCase(screenName)) {
                return true;
            }
        }
        return false;
    }

    List<Tweet> tweetsBy(List<String> screenNames, int max) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet tweet : tweets) {
            for (String screenName : screenNames) {
                if (result.size() < max && tweet.user.screenName.equalsIgnoreCase(screenName)) {
                    result.add(tweet);
                }
            }
        }
        return result;
    }
}
