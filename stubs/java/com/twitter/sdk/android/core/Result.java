/*
 * Stand-in for Twitter Kit (twitter-core), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.core;

/**
 * This holds only data; Twitter Kit's Result also carries the Retrofit response.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
