/*
 * Checks that a sync fetches the RSS, Atom and RDF documents from the local FeedServer, stores
 * each article once, records each feed's format and broadcasts refreshAction. It also checks that
 * each parser accepts only its own format and honours ETag and Last-Modified. The static server
 * and helpers are shared with the other feed test classes, which start and stop the same server.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.net.parser.AtomParser;
import app.feed.net.parser.FeedParser;
import app.feed.net.parser.ParseResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;
import app.feed.server.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    /**
     * Base address of the local test server; document and enclosure URLs are built on it.
     */
    static final String SERVER = "http://localhost:" + FeedServer.PORT + "/";
    static final FeedServer server = new FeedServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void awaitSync(ApplicationContext app) throws InterruptedException {
        // Waits up to 30 s for the running sync count to reach zero, then idles the main looper so
        // that posted results and broadcasts are delivered.
        long deadline = System.currentTimeMillis() + 30000;
        while (app.getRunningSyncCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Feed feed(String name) {
        // An unsaved Feed pointing at a server document, for calling the parsers directly.
        Feed feed = new Feed();
        feed.setLink(SERVER + name);
        return feed;
    }

    @Test
    public void syncStoresTheArticlesOfEachKindOnceAndBroadcasts() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // Records every refresh broadcast; because the receiver is not exported, only the app's
        // own broadcasts arrive.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(app.refreshAction), Context.RECEIVER_NOT_EXPORTED);

        // One sync of all feeds yields exactly one broadcast.
        app.syncManager.syncAll(true);
        awaitSync(app);
        assertEquals(1, received.size());

        List<FeedItem> items = app.dbManager.getAllFeedItems(100, 0);
        assertEquals(10, items.size());
        // The titles are unique here, so a map keyed by title reaches each article.
        Map<String, FeedItem> byTitle = new HashMap<>();
        for (FeedItem item : items) {
            byTitle.put(item.getTitle(), item);
        }
        // RSS: picture taken from the summary, which is stored as plain text.
        FeedItem library = byTitle.get("Council approves the new library");
        assertEquals(SERVER + "img/library.png", library.getImageLink());
        assertEquals("The council voted for the new library on the square.", library.getSummary());
        assertEquals(-2, library.DownloadState);
        assertEquals(SERVER + "img/market.png", byTitle.get("Market moves to Saturday").getImageLink());
        // RSS podcast: enclosure, duration and picture.
        FeedItem episode = byTitle.get("Episode 2: The new library");
        assertEquals(SERVER + "episode.wav?n=2", episode.getEnclosureLink());
        assertEquals("audio/wav", episode.getEnclosureType());
        assertEquals(Integer.valueOf(600), episode.getEnclosureDuration());
        assertEquals(Integer.valueOf(570), byTitle.get("Episode 1: Hello").getEnclosureDuration());
        assertEquals(SERVER + "img/podcast.png", episode.getImageLink());
        assertEquals(-1, episode.DownloadState);
        // Atom: updated stands in for a missing published date, HTML content for a missing summary.
        FeedItem network = byTitle.get("A faster home network");
        assertEquals(SERVER + "tech/network.html", network.getLink());
        assertEquals("Routers learn to share the air.", network.getSummary());
        assertEquals(1797146100000L, network.getPubDate().getTime());
        assertEquals(SERVER + "episode.wav?talk=12", byTitle.get("Tech talk, episode 12").getEnclosureLink());
        // RDF
        assertEquals(1797231600000L, byTitle.get("A comet visits in January").getPubDate().getTime());
        // The newest article comes first in the default order.
        assertEquals("Episode 2: The new library", items.get(0).getTitle());

        // Each feed records the format its document was parsed as; the map keys them by link.
        Map<String, Feed.FeedTypeEnum> types = new HashMap<>();
        for (Feed feed : app.dbManager.getFeeds()) {
            types.put(feed.getLink(), feed.getFeedType());
        }
        assertEquals(Feed.FeedTypeEnum.RSS, types.get(SERVER + "rss.xml"));
        assertEquals(Feed.FeedTypeEnum.ATOM, types.get(SERVER + "atom.xml"));
        assertEquals(Feed.FeedTypeEnum.RDF, types.get(SERVER + "rdf.xml"));

        // The second sync is answered 304 and stores nothing; neither would a full answer.
        app.syncManager.syncAll(true);
        awaitSync(app);
        assertEquals(10, app.dbManager.getAllFeedItems(100, 0).size());
        for (Feed feed : app.dbManager.getFeeds()) {
            // With the validators from the first sync every document answers NoChange, even to
            // RssParser for the Atom and RDF feeds, so the unchanged answer comes before any
            // format check.
            assertEquals(ParseResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());
            // Cleared validators force a full document, and syncFeed returns 0 because every
            // article is already stored.
            feed.setETag(null);
            feed.setLastModified(null);
            assertEquals(0, app.syncManager.syncFeed(feed));
        }
        // The direct syncFeed calls add no broadcast; the two received come from the two syncAll
        // calls.
        assertEquals(2, received.size());
    }

    @Test
    public void parsersAcceptTheirOwnKindOnly() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        String[] documents = {"rss.xml", "atom.xml", "rdf.xml", "page.html", "missing.xml"};
        // Parser index p must accept document index d only when d equals p, so the HTML page and
        // the missing document fail for all three parsers.
        FeedParser[] parsers = {new RssParser(app), new AtomParser(app), new RdfParser(app)};
        for (int d = 0; d < documents.length; d++) {
            for (int p = 0; p < parsers.length; p++) {
                ParseResult result = parsers[p].parse(feed(documents[d]));
                assertEquals(documents[d] + " by parser " + p, d == p ? ParseResult.Status.Success : ParseResult.Status.Failed, result.getStatus());
            }
        }
        Feed feed = feed("atom.xml");
        new AtomParser(app).parse(feed);
        // A successful parse stores both validators on the feed.
        assertTrue(feed.getETag() != null && feed.getLastModified() != null);
        feed.setETag(null);
        // With only Last-Modified left, the server still answers that nothing changed.
        assertEquals(ParseResult.Status.NoChange, new AtomParser(app).parse(feed).getStatus());
    }
}
