/*
 * Stand-in for Twitter Kit (twitter-core), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit's Callback, this one does not implement Retrofit's Callback.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
