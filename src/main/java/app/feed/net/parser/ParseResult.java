/*
 * Immutable pair of a status and the feed handed to parse; on Success that same feed carries the
 * new items and validators.
 */
package app.feed.net.parser;

import com.appyet.data.Feed;

/**
 * Outcome of fetching and parsing a feed: Success with the feed and its items, Failed for another
 * kind of document or an error, NoChange when the server answered 304 Not Modified.
 */
public class ParseResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
