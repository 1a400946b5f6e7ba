/*
 * Runs one conditional HTTP fetch of a feed and turns the XML body into FeedItems through a
 * template that subclasses fill in. parse checks the status code, builds a namespace-aware pull
 * parser and lets accepts vet the root. readItems then collects the items, and only after that are
 * the validators for the next fetch recorded. forEachChild and readText share one rule: each
 * starts on a start tag and ends on that element's end tag, so readers can nest them.
 */
package app.feed.net.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.feed.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP, sending back the ETag and Last-Modified of the last fetch, and
 * reads the answer with the platform's pull parser. Each subclass knows one kind of document: it
 * accepts the root element or answers Failed, and reads the items.
 */
public abstract class FeedParser {
    /**
     * Tried in order: three RFC 822 shapes, then ISO 8601 with fraction, seconds or minutes, then
     * a bare day.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;

    public FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** True when the document's root element is the one this parser reads. */
    protected abstract boolean accepts(XmlPullParser parser);

    /** True when the element is one item (entry) of the document. */
    protected abstract boolean isItem(XmlPullParser parser);

    /** Reads one item, the parser standing on its element. */
    protected abstract FeedItem readItem(XmlPullParser parser) throws Exception;

    /** Reads the items of the document, the parser standing on its root element. */
    private List<FeedItem> readItems(XmlPullParser parser) throws Exception {
        List<FeedItem> items = new ArrayList<FeedItem>();
        forEachChild(parser, element -> {
            // Start tags arrive from any depth, so items below a channel element are found too;
            // readItem consumes each item whole, so its children never reach this check.
            if (isItem(element)) {
                items.add(readItem(element));
            }
        });
        return items;
    }

    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // Limits in milliseconds; a stalled server ends in an exception and a Failed result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Validators from the last successful fetch make the request conditional, so an
            // unchanged feed can answer 304.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }

            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // nextTag moves past the prolog to the root element; a root this subclass does not
                // read gives Failed before any item is touched.
                if (parser.nextTag() != XmlPullParser.START_TAG || !accepts(parser)) {
                    return new ParseResult(ParseResult.Status.Failed, feed);
                }
                feed.setFeedItems(readItems(parser));
            }
            // Stored only after a complete read, so a failed or foreign document never makes the
            // next request conditional; a missing header stores null, dropping that condition.
            feed.setETag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            // Network, parse and subclass errors all end here as Failed; the feed keeps what was
            // already set.
            ErrorLogger.logException(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Walks the elements inside the current one and hands every start tag at any depth to the
     * reader, which may consume it whole. Returns at the current element's end tag.
     */
    protected static void forEachChild(XmlPullParser parser, ElementReader reader) throws Exception {
        // Depth of the current element; only its own end tag is met at this depth, since a reader
        // that consumes a child stops on that child's deeper end tag.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                reader.read(parser);
            }
        }
    }

    protected interface ElementReader {
        void read(XmlPullParser parser) throws Exception;
    }

    /** Reads the text of the current element and of its children, and ends on its end tag. */
    protected static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        // Text of nested children is appended: " A ", a child holding "B", then " " gives "A B"
        // after trimming; an empty element gives an empty string, never null.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                return text.toString().trim();
            }
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
    }

    /** RFC 822 dates (RSS) and ISO 8601 dates (Atom, Dublin Core); null when none fits. */
    protected static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        for (String format : DATE_FORMATS) {
            // A fresh formatter per attempt, in Locale.US so English day and month names parse on
            // any device.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // Rejects prefix matches: a value with leftover text after a parsed date falls through
            // to later formats or to null.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; null when the value is no duration. */
    protected static Integer parseDuration(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            int seconds = 0;
            for (String part : value.trim().split(":")) {
                // Each part shifts the total one base-60 place: "1:02:03" gives 1, then 62, then
                // 3723; an empty part, as in "1::2", gives null.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    protected static boolean is(XmlPullParser parser, String namespace, String name) {
        return name.equals(parser.getName()) && namespace.equals(parser.getNamespace());
    }

    protected static String attribute(XmlPullParser parser, String name) {
        // Looks up the attribute by local name, passing no namespace.
        return parser.getAttributeValue(null, name);
    }
}
