/*
 * Runs feed syncs on one background thread. syncModule and syncAll queue a job through start, and
 * the job calls syncFeed for each subscribed feed of one module, or of all modules when moduleId
 * is null. syncFeed picks a parser, cleans every parsed article with prepareFeedItem, then writes
 * the articles and the feed. runningSyncCount covers jobs that are waiting as well as the one
 * running. prepareFeedItems is separate: it stamps list rows with their state from the ExoPlayer
 * download tracker.
 */
package app.feed.sync;

import android.content.Intent;

import androidx.core.text.HtmlCompat;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.net.parser.AtomParser;
import app.feed.net.parser.ParseResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;
import app.feed.util.ErrorLogger;

/**
 * Fetches the subscribed feeds one sync at a time on a background thread, stores the articles that
 * are new, and sends the refresh broadcast when a sync ends.
 */
public class SyncManager {
    /**
     * Captures the quoted src value of an img tag, with either quote style and in any letter case.
     * For example, <IMG class="a" src='p.jpg'> gives p.jpg.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /**
     * A single thread runs the jobs one after another in submission order, so two syncs never
     * parse or write at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on the caller's thread before the job is queued and decremented in finally, so a
     * sync counts from the moment it is requested until it has ended.
     */
    private final AtomicInteger runningSyncCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs the feeds of one module; with sendRefresh the refresh broadcast follows. */
    public void syncModule(Long moduleId, boolean sendRefresh) {
        start(moduleId, sendRefresh);
    }

    /** Syncs the feeds of every subscribed module; with sendRefresh the refresh broadcast follows. */
    public void syncAll(boolean sendRefresh) {
        start(null, sendRefresh);
    }

    public int getRunningSyncCount() {
        return runningSyncCount.get();
    }

    private void start(Long moduleId, boolean sendRefresh) {
        runningSyncCount.incrementAndGet();
        executor.execute(() -> {
            try {
                // An exception from one feed ends the loop and skips the remaining feeds, but
                // finally still runs.
                for (Feed feed : appContext.dbManager.getSubscribedFeeds(moduleId)) {
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            } finally {
                // The broadcast goes out even after a failure or when nothing was new. setPackage
                // limits delivery to this app's own receivers.
                if (sendRefresh) {
                    appContext.sendBroadcast(new Intent(appContext.refreshAction).setPackage(appContext.getPackageName()));
                }
                runningSyncCount.decrementAndGet();
            }
        });
    }

    /**
     * Fetches the feed as Preview does (RSS, then Atom, then RDF, the next only after Failed),
     * stores its new articles and its validators, and returns the count of new articles.
     */
    public int syncFeed(Feed feed) {
        // Every parser reads the same feed object. The next one is tried only after the status
        // Failed, and type always names the parser whose result is kept.
        ParseResult result = new RssParser(appContext).parse(feed);
        Feed.FeedTypeEnum type = Feed.FeedTypeEnum.RSS;
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.ATOM;
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.RDF;
        }
        // Any status other than Success, including a non-Failed one from the RSS parser that stops
        // the fallback, stores nothing and counts 0.
        if (result.getStatus() != ParseResult.Status.Success) {
            return 0;
        }

        feed.setFeedType(type);
        // The parse leaves its articles on the feed. Each is prepared before the insert so that
        // its image link and plain-text summary are what gets stored.
        for (FeedItem item : feed.getFeedItems()) {
            prepareFeedItem(feed, item);
        }
        int count = appContext.dbManager.insertFeedItems(feed, feed.getFeedItems());
        // The feed row is written after the articles, carrying the detected type set above.
        appContext.dbManager.updateFeed(feed);
        return count;
    }

    /**
     * Readies a parsed article for its row: its feed, a picture taken from the summary's first
     * image when the feed names none, and the summary as plain text.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        String summary = item.getSummary();
        // Without a summary, the item keeps its feed link but gets no image fallback and no text
        // cleanup.
        if (summary == null) {
            return;
        }
        // A picture already named by the feed wins over one found in the summary.
        if (item.getImageLink() == null) {
            Matcher matcher = IMAGE.matcher(summary);
            if (matcher.find()) {
                item.setImageLink(matcher.group(1));
            }
        }
        // fromHtml turns markup and entities into text and marks images with U+FFFC, which becomes
        // a space. Whitespace runs then collapse, so "<p>Hi</p> <p>there</p>" ends up as "Hi
        // there".
        String text = HtmlCompat.fromHtml(summary, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
        item.setSummary(text.replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim());
    }

    /**
     * Sets each row's download state: with withDownloads, that of its enclosure's download (-1 when
     * it has none); rows without an enclosure, and every row otherwise, get -2 (nothing to show).
     */
    public void prepareFeedItems(List<FeedItem> items, boolean withDownloads) {
        // When getSingle returns null, every row keeps -2.
        ExoDownLoadManger downloadManager = ExoDownLoadManger.getSingle();
        for (FeedItem item : items) {
            // Null rows, the header and the placeholders, are skipped.
            if (item == null) {
                continue;
            }
            // -2 is set first, so a row checked in an earlier call never keeps a stale state.
            item.DownloadState = -2;
            if (withDownloads && item.getEnclosureLink() != null && downloadManager != null) {
                Download download = downloadManager.getExoDownloadTracker().getDownload(item.getMediaUrl());
                // -1 means no download record exists. Otherwise the value is the ExoPlayer
                // Download state, and the percent is 0 when there is no record.
                item.DownloadState = download == null ? -1 : download.state;
                item.PercentDownloaded = download == null ? 0 : download.getPercentDownloaded();
            }
        }
    }
}
