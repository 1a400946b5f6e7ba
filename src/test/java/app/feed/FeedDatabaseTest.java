/*
 * Checks the feed database's rules for lists, paging, search, delete and subscription against the
 * articles that one sync stores from the local FeedServer. The server is shared with FeedSyncTest
 * and started once for the class. Before each test a full sync runs and awaitSync waits for it, so
 * every test begins from the same ten articles.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.feed.dto.FeedGroup;

/** The database rules that the article lists rest on, over the articles of one sync. */
@RunWith(RobolectricTestRunner.class)
public class FeedDatabaseTest {
    private ApplicationContext app;

    @BeforeClass
    public static void startServer() throws Exception {
        FeedSyncTest.server.start();
    }

    @AfterClass
    public static void stopServer() {
        FeedSyncTest.server.stop();
    }

    @Before
    public void sync() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(false);
        FeedSyncTest.awaitSync(app);
    }

    /**
     * A set of titles compares without regard to order; titlesInOrder is used where order matters.
     */
    private static Set<String> titles(List<FeedItem> items) {
        Set<String> titles = new HashSet<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * Finds a module by its display name; an unknown name fails the test with that name as the
     * message.
     */
    private Module module(String name) {
        for (Module module : app.dbManager.getModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void moduleGroupAndStoredQueryListsAndTheirMarkRead() {
        assertEquals(8, app.dbManager.getModuleFeedItems(module("News").getModuleId(), 50, 0).size());
        // A FeedGroup lists the union of its feeds' articles, and feeds 2 and 4 together give five
        // titles.
        FeedGroup group = new FeedGroup();
        group.feedIds = Arrays.asList(2L, 4L);
        assertEquals(new HashSet<>(Arrays.asList("Phones get longer battery life", "A faster home network", "Tech talk, episode 12",
                "Episode 2: The new library", "Episode 1: Hello")), titles(app.dbManager.getFeedGroupItems(group, 50, 0)));
        // With Media runs its stored query: the articles with an enclosure.
        Module withMedia = module("With Media");
        assertEquals(new HashSet<>(Arrays.asList("Tech talk, episode 12", "Episode 2: The new library", "Episode 1: Hello")),
                titles(app.feedCache.queryItems(withMedia, 50, 0)));

        // With hide read on, marking the stored query's articles read empties that query's list
        // and leaves seven of the ten articles in All.
        app.preferences.setHideRead(true);
        app.dbManager.markReadByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(0, app.feedCache.queryItems(withMedia, 50, 0).size());
        assertEquals(7, app.dbManager.getAllFeedItems(50, 0).size());
        // The FeedGroup module (feeds 1 and 2) is marked read through its group, not its own feeds.
        app.dbManager.markModuleRead(module("Top Stories").getModuleId());
        // After Top Stories is marked, only two unread articles remain, in the default order;
        // marking News then leaves none.
        assertEquals(Arrays.asList("A comet visits in January", "Bees count to four"), titlesInOrder(app.dbManager.getAllFeedItems(50, 0)));
        app.dbManager.markModuleRead(module("News").getModuleId());
        assertEquals(0, app.dbManager.getAllFeedItems(50, 0).size());
    }

    private static List<String> titlesInOrder(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void pagesFollowTheSortOrderWithoutGapsOrRepeats() {
        // Reads the whole list, then reads it again in pages of four at offsets 0, 4 and 8. The
        // third page holds only the last two articles, and the joined pages must equal the whole
        // list.
        List<String> all = titlesInOrder(app.dbManager.getAllFeedItems(50, 0));
        List<String> paged = new ArrayList<>();
        for (int offset = 0; offset < 12; offset += 4) {
            paged.addAll(titlesInOrder(app.dbManager.getAllFeedItems(4, offset)));
        }
        assertEquals(10, all.size());
        assertEquals(all, paged);
        assertEquals("Episode 2: The new library", all.get(0));
        assertEquals("Episode 1: Hello", all.get(9));

        // Sort order 1 reverses the list: the oldest article comes first and offset 9 holds the
        // newest.
        app.preferences.setSortOrder(1);
        assertEquals("Episode 1: Hello", app.dbManager.getAllFeedItems(1, 0).get(0).getTitle());
        assertEquals("Episode 2: The new library", app.dbManager.getAllFeedItems(1, 9).get(0).getTitle());
    }

    @Test
    public void searchMatchesTitleOrSummaryAsPlainText() {
        assertEquals(new HashSet<>(Arrays.asList("Council approves the new library", "Episode 2: The new library")),
                titles(app.dbManager.searchFeedItems("library", 50, 0)));
        // A term found only in an article's summary still matches.
        assertEquals(new HashSet<>(Arrays.asList("A comet visits in January")), titles(app.dbManager.searchFeedItems("telescope", 50, 0)));
        // A term containing quotes and OR matches nothing, so the term is compared as text and is
        // not read as part of the query. Markup matches nothing because summaries are stored as
        // plain text.
        assertEquals(0, app.dbManager.searchFeedItems("council' OR '1'='1", 50, 0).size());
        assertEquals(0, app.dbManager.searchFeedItems("<b>", 50, 0).size());
    }

    @Test
    public void deletedArticlesStayAwayAfterSyncUntilUndone() {
        List<FeedItem> news = app.dbManager.getModuleFeedItems(module("News").getModuleId(), 50, 0);
        FeedItem starred = news.get(0);
        // The starred first News article is left out of the selection and survives the delete of
        // the other seven.
        app.dbManager.setStar(starred.getFeedItemId(), true);
        List<FeedItem> selected = new ArrayList<>(news.subList(1, news.size()));
        assertEquals(7, app.dbManager.deleteFeedItems(selected, true));
        assertEquals(Arrays.asList(starred.getTitle()), titlesInOrder(app.dbManager.getModuleFeedItems(module("News").getModuleId(), 50, 0)));
        assertTrue(app.dbManager.getModuleFeedItems(module("News").getModuleId(), 50, 0).get(0).getIsStar());

        // Clearing ETag and LastModified forces full answers. syncFeed still returns 0 because
        // deleted articles are not stored again, and All keeps the three that remain.
        for (Feed feed : app.dbManager.getFeeds()) {
            feed.setETag(null);
            feed.setLastModified(null);
            assertEquals(0, app.syncManager.syncFeed(feed));
        }
        assertEquals(3, app.dbManager.getAllFeedItems(50, 0).size());

        // Passing false undoes the delete of the same seven articles, which brings All back to
        // ten.
        assertEquals(7, app.dbManager.deleteFeedItems(selected, false));
        assertEquals(10, app.dbManager.getAllFeedItems(50, 0).size());
        // The feed that the metadata protects keeps its Guid, which the delete rules look up.
        assertEquals("feed-rdf", app.dbManager.getFeeds().get(2).getGuid());
        assertFalse(app.metadata.MetadataModuleFeeds.get(2).IsAllowDelete);
    }

    @Test
    public void unsubscribeDropsTheModulesArticlesAndReloadFindsChanges() throws Exception {
        List<FeedItem> rows = new ArrayList<>(app.dbManager.getAllFeedItems(50, 0));
        // A null row at the front, like a list header, is skipped, so ten articles come back from
        // eleven entries.
        rows.add(0, null);
        FeedItem shown = rows.get(1);
        app.dbManager.setRead(shown, true);
        app.dbManager.setEnclosurePosition(shown.getFeedItemId(), 120);
        List<FeedItem> reloaded = app.dbManager.reloadFeedItems(rows);
        assertEquals(10, reloaded.size());
        FeedItem fresh = reloaded.stream().filter(item -> item.getFeedItemId().equals(shown.getFeedItemId())).findFirst().get();
        // compare reports that the reloaded item differs after the read and position changes.
        // applyChange copies the new state onto the shown object, position 120 included.
        assertFalse(fresh.compare(shown, app));
        shown.applyChange(fresh);
        assertTrue(fresh.compare(shown, app));
        assertEquals(Integer.valueOf(120), shown.getEnclosureCurrentPosition());

        // Unsubscribing Podcasts and cleaning up removes its two articles, and a full sync does
        // not bring them back.
        app.dbManager.setSubscribed(module("Podcasts").getModuleId(), false);
        app.dbManager.cleanup();
        assertEquals(8, app.dbManager.getAllFeedItems(50, 0).size());
        app.syncManager.syncAll(false);
        FeedSyncTest.awaitSync(app);
        assertEquals(8, app.dbManager.getAllFeedItems(50, 0).size());
        // Once it is subscribed again with its validators cleared, a direct sync of that feed
        // stores its two articles afresh.
        app.dbManager.setSubscribed(module("Podcasts").getModuleId(), true);
        Feed podcast = app.dbManager.getFeeds().get(3);
        podcast.setETag(null);
        podcast.setLastModified(null);
        assertEquals(2, app.syncManager.syncFeed(podcast));
    }
}
