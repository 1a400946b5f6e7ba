/*
 * Stand-in for Twitter Kit (tweet-ui), which no registry serves: written from the calls of
 * app.twitter.TwitterFragment only. Timelines are read from stubs/data/twitter/tweets.json.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A list adapter over a timeline: loads it off the main thread when built and on refresh, and shows each tweet's
 * author and text in a row coloured by the view style (android:background, android:textColor). The action
 * callback hears how the first load went.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Timeline<Tweet> timeline;
    private final int backgroundColor;
    private final int textColor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<Tweet> tweets = new ArrayList<>();

    TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleResId, final Callback<Tweet> actionCallback) {
        this.context = context;
        this.timeline = timeline;
        // Only android:background and android:textColor are read from the style, falling back to
        // white and black; Twitter Kit's tweet views are styled by their own attributes.
        TypedArray attributes = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.background, android.R.attr.textColor});
        backgroundColor = attributes.getColor(0, Color.WHITE);
        textColor = attributes.getColor(1, Color.BLACK);
        attributes.recycle();
        // The action callback hears once how this first load went, with a null tweet on success;
        // in Twitter Kit it is called for actions taken on a tweet, such as a like.
        load(new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                if (actionCallback != null) {
                    actionCallback.success(new Result<Tweet>(null));
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (actionCallback != null) {
                    actionCallback.failure(exception);
                }
            }
        });
    }

    public void refresh(Callback<TimelineResult<Tweet>> callback) {
        load(callback);
    }

    private void load(final Callback<TimelineResult<Tweet>> callback) {
        LOADER.execute(() -> {
            try {
                // The whole timeline comes in one load on build and on refresh; Twitter Kit's
                // adapter fetches a page and loads more as the list scrolls.
                final List<Tweet> loaded = timeline.load();
                mainHandler.post(() -> {
                    tweets = loaded;
                    notifyDataSetChanged();
                    if (callback != null) {
                        callback.success(new Result<>(new TimelineResult<>(loaded)));
                    }
                });
            } catch (RuntimeException ex) {
                final TwitterException failure = ex instanceof TwitterException ? (TwitterException) ex : new TwitterException(String.valueOf(ex));
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.failure(failure);
                    }
                });
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is two plain text views, author then text; Twitter Kit shows a full tweet view.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setBackgroundColor(backgroundColor);
            TextView author = new TextView(context);
            author.setTypeface(Typeface.DEFAULT_BOLD);
            author.setTextColor(textColor);
            TextView text = new TextView(context);
            text.setTextColor(textColor);
            row.addView(author);
            row.addView(text);
        }
        Tweet tweet = getItem(position);
        ((TextView) row.getChildAt(0)).setText(tweet.user.name + " @" + tweet.user.screenName);
        ((TextView) row.getChildAt(1)).setText(tweet.text);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(context, timeline, styleResId, actionCallback);
        }
    }
}
