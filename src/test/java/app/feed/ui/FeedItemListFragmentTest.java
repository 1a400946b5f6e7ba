/*
 * Exercises the article list screen end to end. Each test seeds articles straight into the
 * database and starts MainActivity. It then drives the activity through the module bar, the
 * options menu, row menus, dialogs and touch events, and reads the adapter's rows and the stored
 * articles. AsyncTask background work runs inline, and idle() advances the paused main looper, so
 * each step finishes before the next assertion. titles() counts only articles, dropping the null
 * header and placeholder rows, while position() and row() work in adapter positions that include
 * them.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.ksa.news_today.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.model.AppEnums;
import app.feed.server.FeedServer;
import app.feed.ui.adapter.FeedItemAdapter;

/**
 * The article lists as the user meets them: FeedItemListFragment in MainActivity, over the feed
 * database. Background work runs inline; the main looper is idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class FeedItemListFragmentTest {
    /**
     * Serves the episode, feed and page URLs that these tests open.
     */
    static final FeedServer server = new FeedServer();
    ApplicationContext app;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Runs the background part of every AsyncTask on the calling thread; the results are
        // delivered once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Stores count articles in the feed, newest first: "prefix 0", "prefix 1", ... */
    void seed(long feedId, String prefix, int count, String enclosure) {
        Feed feed = null;
        // Scans all feeds and keeps the one with the given id; with no match, feed stays null.
        for (Feed f : app.dbManager.getFeeds()) {
            feed = f.getFeedId() == feedId ? f : feed;
        }
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(prefix + i);
            item.setTitle(prefix + " " + i);
            item.setLink("http://localhost/" + prefix + "/" + i);
            // Dates fall by 1000 ms per feed id and one minute per index, so seeded feeds
            // interleave. For feeds 1 and 2, World 0 is 1 s before the base, Tech 0 is 2 s before
            // it, World 1 is 61 s and Tech 1 is 62 s before it.
            item.setPubDate(new Date(1700000000000L - feedId * 1000 - i * 60000L));
            item.setEnclosureLink(enclosure);
            items.add(item);
        }
        app.dbManager.insertFeedItems(feed, items);
    }

    void start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    void idle() {
        // Four steps of 600 ms run tasks posted with delays, as well as the tasks those tasks post
        // in turn.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    void open(String type, long moduleId) {
        // Opens the module through the activity and lets its list load.
        activity.openModule(type, moduleId, null, false, true);
        idle();
    }

    FeedItemListFragment list() {
        // The list is whichever fragment is in main_content_frame at the time, so it changes after
        // each open.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().adapter.getItems()) {
            // The null rows are the header and the placeholders.
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    int position(String title) {
        List<FeedItem> items = list().adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    View row(String title) {
        int position = position(title);
        // Scrolls first because findViewHolderForAdapterPosition finds only rows that are laid
        // out.
        list().recyclerView.scrollToPosition(position);
        idle();
        return list().recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the ids that the bottom-sheet menu offers. */
    List<Integer> menu(String title) {
        row(title).performLongClick();
        idle();
        // The long press shows a bottom-sheet dialog whose first child holds one view per menu
        // entry.
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        ViewGroup menu = (ViewGroup) sheet.getChildAt(0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            ids.add(menu.getChildAt(i).getId());
        }
        return ids;
    }

    void pick(String title, int itemId) {
        // Fails unless the entry is offered, then clicks it in the sheet, which is still open.
        assertTrue(menu(title).contains(itemId));
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        idle();
    }

    void clickMenu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    void undo() {
        // Clicks the action of the snackbar that the last delete showed.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    FeedItem stored(String title) {
        // Reads the database rather than the adapter, and returns null for an article gone from
        // the lists, such as a deleted one.
        for (FeedItem item : app.dbManager.getAllFeedItems(1000, 0)) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void eachDisplayTypeListsItsArticles() {
        seed(1, "World", 3, null);
        seed(2, "Tech", 2, null);
        seed(4, "Episode", 1, "http://localhost:" + FeedServer.PORT + "/episode.wav");
        start(null);
        // The first module (Feed) opens with the header row and placeholders among its articles.
        assertEquals(AppEnums.DisplayTypeEnum.Module, list().displayType);
        // Feeds 1 and 2 interleave by date, as seed spaces them; feed 4 belongs to another module.
        assertEquals(Arrays.asList("World 0", "Tech 0", "World 1", "Tech 1", "World 2"), titles());
        assertNull(list().adapter.getItem(0));
        assertEquals(FeedItemAdapter.TYPE_HEADER, list().adapter.getItemViewType(0));
        // Position 2 holds a placeholder, matching the one-column row of the layout table below.
        assertEquals(FeedItemAdapter.TYPE_PLACEHOLDER, list().adapter.getItemViewType(2));
        assertEquals("News", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        open("Media", 2);
        assertEquals(Arrays.asList("Episode 0"), titles());
        open("FeedGroup", 3);
        // The feed group spans feeds 1 and 2, which gives three World articles plus two Tech
        // articles.
        assertEquals(5, titles().size());
        open("FeedQuery", 4);
        assertEquals(Arrays.asList("Episode 0"), titles());
        ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(6).performClick();
        idle();
        // The seventh child of the module bar opened All, which lists all six seeded articles.
        assertEquals(AppEnums.DisplayTypeEnum.All, list().displayType);
        assertEquals(6, titles().size());
        assertEquals(View.VISIBLE, list().recyclerView.getVisibility());

        // A list with nothing in it shows the empty view.
        ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(7).performClick();
        idle();
        // The eighth child opened Downloads; with nothing downloaded, the empty view replaces the
        // list.
        assertEquals(AppEnums.DisplayTypeEnum.Download, list().displayType);
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        assertEquals(View.GONE, list().recyclerView.getVisibility());
        // Downloads has no module, so no layout to choose.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void eachLayoutFamilyGetsItsColumnsAndPlaceholderSpacing() {
        seed(1, "World", 40, null);
        start(null);
        // layout, spans, index of the first two placeholders (header at 0)
        Object[][] layouts = {{"GRID", 3, 4, 20}, {"GRID_COMPACT", 3, 4, 20}, {"TILE", 2, 3, 14},
                {"LIST", 1, 2, 13}, {"LIST_RICH", 1, 2, 13}, {"CARD_MAGAZINE", 1, 2, 13},
                {"CARD_MAGAZINE_X2", 2, 3, 14}, {"CARD_MAGAZINE_X3", 3, 4, 20},
                {"CARD_MAGAZINE_FLAT", 1, 2, 13}, {"CARD_MAGAZINE_FLAT_X2", 2, 3, 14},
                {"CARD_MAGAZINE_FLAT_X3", 3, 4, 20}, {"CARD_FLAT", 1, 2, 13}, {"OTHER", 1, 2, 13}};
        // Each layout is stored on module 1 and the module is reopened, so the list is built from
        // the stored layout.
        for (Object[] layout : layouts) {
            app.dbManager.setModuleLayout(1L, (String) layout[0]);
            open("Feed", 1);
            GridLayoutManager manager = (GridLayoutManager) list().recyclerView.getLayoutManager();
            String name = (String) layout[0];
            assertEquals(name, layout[1], manager.getSpanCount());
            // The header at position 0 takes a whole row, and each article takes one cell.
            assertEquals(manager.getSpanCount(), manager.getSpanSizeLookup().getSpanSize(0));
            assertEquals(1, manager.getSpanSizeLookup().getSpanSize(1));
            List<Integer> placeholders = new ArrayList<>();
            // Placeholders are the null rows after the header, and only the first two are
            // compared.
            for (int i = 1; i < list().adapter.getItemCount(); i++) {
                if (list().adapter.getItem(i) == null) {
                    placeholders.add(i);
                }
            }
            assertEquals(name, Arrays.asList(layout[2], layout[3]), placeholders.subList(0, 2));
        }

        // The layout selector shows the module's layout checked; the choice applies and is kept.
        clickMenu(R.id.menu_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(LayoutSelectorFragment.LAYOUTS.length, dialog.getListView().getCount());
        // The loop left the module on OTHER, and the selector shows no entry checked.
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        // Entry 2 gives two columns at once; the loop below shows that it is stored as TILE.
        shadowOf(dialog.getListView()).performItemClick(2);
        idle();
        assertEquals(2, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        // The stored layout can lag behind the list, so this idles up to 100 more times until the
        // module reads TILE.
        for (int i = 0; i < 100 && !"TILE".equals(app.dbManager.getModule(1L).getLayout()); i++) {
            idle();
        }
        open("Feed", 1);
        assertEquals(2, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        clickMenu(R.id.menu_layout);
        // After reopening, the selector checks the stored entry.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void scrollingLoadsTheNextPagesUntilTheEnd() {
        seed(1, "World", 120, null);
        start(null);
        // The first load shows 50 of the 120 articles.
        assertEquals(50, titles().size());
        // After a layout change, paging goes on at the first article not yet shown.
        list().onLayoutSelected("LIST");
        idle();
        // Scrolling to the last row loads the next 50, starting at World 50, with nothing skipped
        // or repeated.
        list().recyclerView.scrollToPosition(list().adapter.getItemCount() - 1);
        idle();
        assertEquals(100, titles().size());
        assertEquals("World 50", titles().get(50));
        assertEquals("World 99", titles().get(99));
        list().recyclerView.scrollToPosition(list().adapter.getItemCount() - 1);
        idle();
        assertEquals(120, titles().size());
        // The third page brings the last 20 and sets endReached; a further scroll to the end adds
        // no rows.
        assertTrue(list().endReached);
        int rows = list().adapter.getItemCount();
        list().recyclerView.scrollToPosition(rows - 1);
        idle();
        assertEquals(rows, list().adapter.getItemCount());
    }

    @Test
    public void theRefreshBroadcastReloadsTheList() {
        seed(1, "World", 2, null);
        start(null);
        seed(2, "Tech", 1, null);
        // Articles stored after the list loaded do not show until the list reloads.
        assertEquals(2, titles().size());
        // The refresh broadcast reloads the list with Tech 0 placed by date, and the module bar
        // count becomes 3.
        app.sendBroadcast(new Intent(app.refreshAction));
        idle();
        assertEquals(Arrays.asList("World 0", "Tech 0", "World 1"), titles());
        assertEquals("News (3)", ((TextView) ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rowActions() {
        seed(1, "World", 3, null);
        start(null);
        // A row without an enclosure offers neither download nor played.
        List<Integer> offered = menu("World 0");
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(offered.contains(R.id.menu_media_download));
        assertFalse(offered.contains(R.id.feeditem_context_menu_toggle_played));
        // A plain Feed module offers no go-to-feed entry either.
        assertFalse(offered.contains(R.id.feeditem_context_menu_goto_channel));

        pick("World 0", R.id.feeditem_context_menu_toggle_star);
        // Star and read are written to the database and shown on the row at once.
        assertTrue(stored("World 0").getIsStar());
        assertEquals(View.VISIBLE, row("World 0").findViewById(R.id.feeditem_star).getVisibility());
        pick("World 0", R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored("World 0").getIsRead());
        assertEquals(View.GONE, row("World 0").findViewById(R.id.feeditem_unread).getVisibility());
        // The module bar counts the unread articles.
        assertEquals("News (2)", ((TextView) ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(0)).getText().toString());

        pick("World 1", R.id.feeditem_context_menu_delete);
        // Delete removes both the row and the stored article, and undo puts it back in date order.
        assertEquals(Arrays.asList("World 0", "World 2"), titles());
        assertNull(stored("World 1"));
        undo();
        assertEquals(Arrays.asList("World 0", "World 1", "World 2"), titles());

        // A tap opens the article's link.
        row("World 2").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/World/2"), opened.getData());

        // In a feed group, "go to feed" opens the module of the row's feed.
        open("FeedGroup", 3);
        // In the group, World 2's menu offers go to feed, which switches to module 1 in Module
        // mode.
        pick("World 2", R.id.feeditem_context_menu_goto_channel);
        assertEquals(AppEnums.DisplayTypeEnum.Module, list().displayType);
        assertEquals(Long.valueOf(1), list().moduleId);
    }

    @Test
    public void playedTogglesTheEnclosurePosition() {
        seed(4, "Episode", 1, "http://localhost:" + FeedServer.PORT + "/episode.wav");
        start(null);
        open("Media", 2);
        pick("Episode 0", R.id.feeditem_context_menu_toggle_played);
        // Played stores position 1 and marks the article read; a second toggle stores 0 and marks
        // it unread.
        assertEquals(Integer.valueOf(1), stored("Episode 0").getEnclosureCurrentPosition());
        assertTrue(stored("Episode 0").getIsRead());
        pick("Episode 0", R.id.feeditem_context_menu_toggle_played);
        assertEquals(Integer.valueOf(0), stored("Episode 0").getEnclosureCurrentPosition());
        assertFalse(stored("Episode 0").getIsRead());
    }

    @Test
    public void menuReadStateAndSortOrder() {
        // Writes the preference into the same file that Preferences reads, using commit so that it
        // is stored synchronously before the activity starts.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        seed(1, "World", 3, null);
        start(null);
        app.dbManager.setRead(stored("World 1"), true);
        // Hide read drops World 1, which was marked read in the database, and show read brings it
        // back.
        clickMenu(R.id.menu_hide_read);
        assertEquals(Arrays.asList("World 0", "World 2"), titles());
        clickMenu(R.id.menu_show_read);
        assertEquals(Arrays.asList("World 0", "World 1", "World 2"), titles());

        // Without the confirm preference, mark all read acts at once.
        clickMenu(R.id.menu_mark_all_read);
        assertTrue(stored("World 0").getIsRead() && stored("World 2").getIsRead());

        clickMenu(R.id.menu_sortby);
        // Entry 1 of the sort dialog reverses the order, so the oldest comes first.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals(Arrays.asList("World 2", "World 1", "World 0"), titles());
    }

    @Test
    public void markAllReadAsksFirstWhenSet() {
        seed(1, "World", 2, null);
        start(null);
        // With the confirm preference at its default of true, the menu only opens a dialog, and
        // nothing is marked until its positive button is pressed.
        clickMenu(R.id.menu_mark_all_read);
        assertFalse(stored("World 0").getIsRead());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored("World 0").getIsRead() && stored("World 1").getIsRead());

        // All articles has no module: the articles it lists are marked.
        seed(2, "Tech", 2, null);
        ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(6).performClick();
        idle();
        // All was opened after the Tech articles were seeded, so marking it covers them too.
        clickMenu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored("Tech 0").getIsRead() && stored("Tech 1").getIsRead());
    }

    void confirm() {
        // The delete and unsubscribe dialogs are confirmed through their confirm_button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    @Test
    public void deleteAllKeepsStarredAndProtectedArticlesAndUndoes() {
        seed(1, "World", 3, null);
        seed(3, "Science", 1, null);
        start(null);
        // World 0 is starred and World 1 read, and Science 0 comes from feed 3, the feed that
        // forbids delete.
        app.dbManager.setStar(stored("World 0").getFeedItemId(), true);
        app.dbManager.setRead(stored("World 1"), true);
        clickMenu(R.id.menu_deleteallread);
        confirm();
        // Delete all read removes only World 1. Science 0 sits between World 0 and World 1 because
        // feed 3 seeds it 3 s before the base.
        assertEquals(Arrays.asList("World 0", "Science 0", "World 2"), titles());
        undo();
        assertEquals(4, titles().size());

        clickMenu(R.id.menu_delete_all);
        confirm();
        // Starred and the feed that forbids delete stay.
        assertEquals(Arrays.asList("World 0", "Science 0"), titles());
        undo();
        assertEquals(4, titles().size());
    }

    @Test
    public void unsubscribeDropsTheModuleArticles() {
        seed(1, "World", 2, null);
        seed(2, "Tech", 1, null);
        seed(4, "Episode", 1, null);
        start(null);
        open("Media", 2);
        clickMenu(R.id.menu_unsubscribe);
        confirm();
        // Unsubscribing the Media module drops its feed's Episode 0 from the database and leaves
        // the other three articles.
        assertEquals(Arrays.asList("World 0", "Tech 0", "World 1"), namesOf(app.dbManager.getAllFeedItems(100, 0)));
    }

    List<String> namesOf(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void searchOpensAResultListAndKeepsTheQuery() throws Exception {
        seed(1, "World", 2, null);
        seed(2, "Tech", 2, null);
        start(null);
        // From the All view (no module id).
        ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(6).performClick();
        idle();
        // Submitting the query replaces the list with a Search list whose toolbar title is the
        // query.
        list().searchView.setQuery("Tech", true);
        idle();
        assertEquals(AppEnums.DisplayTypeEnum.Search, list().displayType);
        assertEquals(Arrays.asList("Tech 0", "Tech 1"), titles());
        assertEquals("Tech", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // The query is kept as a recent suggestion; tapping a suggestion searches it.
        Uri suggestions = Uri.parse("content://com.ksa.news_today.suggestion.provider/suggestions");
        List<String> kept = new ArrayList<>();
        // The saved query may reach the suggestion provider only later, so this polls every 20 ms,
        // up to 100 times.
        for (int i = 0; i < 100 && kept.isEmpty(); i++) {
            Thread.sleep(20);
            try (android.database.Cursor cursor = app.getContentResolver().query(suggestions, new String[]{"query"}, null, null, null)) {
                while (cursor.moveToNext()) {
                    kept.add(cursor.getString(0));
                }
            }
        }
        assertEquals(Arrays.asList("Tech"), kept);
        // Popping the back stack returns to the list that the search replaced.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        // The suggestions as the search view asks the provider for them (query "" = all recent).
        list().searchView.setSearchableInfo(searchableInfo());
        list().searchView.getSuggestionsAdapter().changeCursor(app.getContentResolver().query(
                Uri.parse("content://com.ksa.news_today.suggestion.provider/search_suggest_query"), null, " ?", new String[]{""}, null));
        // The cursor goes to the adapter directly, so suggestion 0 is the one saved query, Tech.
        list().onSuggestionClick(0);
        idle();
        assertEquals(AppEnums.DisplayTypeEnum.Search, list().displayType);
        assertEquals("Tech", list().searchTerm);
    }

    /** The searchable configuration of MainActivity, read as the platform reads it. */
    android.app.SearchableInfo searchableInfo() throws Exception {
        // Reads the activity's meta-data and builds the SearchableInfo with the platform's private
        // static getActivityMetaData, which reflection makes accessible.
        android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(),
                android.content.pm.PackageManager.GET_META_DATA);
        java.lang.reflect.Method read = android.app.SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                Context.class, android.content.pm.ActivityInfo.class, int.class);
        read.setAccessible(true);
        return (android.app.SearchableInfo) read.invoke(null, app, info, 0);
    }

    @Test
    public void aFeedAddressOpensAPreviewAndOtherPagesShowTheEmptyView() {
        // A feed address in a VIEW intent opens a Preview that lists the parsed articles without
        // storing them.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + FeedServer.PORT + "/atom.xml")));
        assertEquals(AppEnums.DisplayTypeEnum.Preview, list().displayType);
        assertTrue(titles().size() > 0);
        assertTrue(app.dbManager.getAllFeedItems(100, 0).isEmpty());

        // A page that is not a feed still opens a Preview, which shows the empty view.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + FeedServer.PORT + "/page.html")));
        idle();
        assertEquals(AppEnums.DisplayTypeEnum.Preview, list().displayType);
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
    }

    @Test
    public void downloadsListAndTheMenuFollowsTheDownloadState() throws Exception {
        seed(4, "Episode", 1, "http://localhost:" + FeedServer.PORT + "/episode.wav");
        start(null);
        // Robolectric's network is connected but not validated, which the download manager requires.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        open("Media", 2);
        List<Integer> offered = menu("Episode 0");
        // Before downloading, an enclosure row offers media download and played, but no pause,
        // resume, delete or menu_download.
        assertTrue(offered.containsAll(Arrays.asList(R.id.menu_media_download, R.id.feeditem_context_menu_toggle_played)));
        assertFalse(offered.contains(R.id.menu_pause) || offered.contains(R.id.menu_resume) || offered.contains(R.id.menu_delete));
        assertFalse(offered.contains(R.id.menu_download));
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_media_download).performClick();
        FeedItem item = stored("Episode 0");
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // Polls up to 300 times, 50 ms apart, idling the main looper where download states arrive,
        // until the download completes.
        for (int i = 0; i < 300 && (tracker.getDownload(item.getMediaUrl()) == null
                || tracker.getDownload(item.getMediaUrl()).state != Download.STATE_COMPLETED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        idle();
        // The row then shows the downloaded label, and among the download entries the menu offers
        // delete only.
        assertEquals(app.getString(R.string.downloaded), ((TextView) row("Episode 0").findViewById(R.id.feeditem_download)).getText().toString());
        offered = menu("Episode 0");
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(offered.contains(R.id.menu_delete));
        assertFalse(offered.contains(R.id.menu_media_download) || offered.contains(R.id.menu_pause) || offered.contains(R.id.menu_resume));

        ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(7).performClick();
        idle();
        // The Downloads view lists the finished episode.
        assertEquals(Arrays.asList("Episode 0"), titles());
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBar() {
        seed(1, "World", 20, null);
        start(null);
        View bar = activity.findViewById(R.id.module_bar);
        // Dragging the finger up hides the module bar, and dragging it down shows the bar again.
        drag(600, 200);
        assertEquals(View.GONE, bar.getVisibility());
        drag(200, 600);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    void drag(float fromY, float toY) {
        long time = android.os.SystemClock.uptimeMillis();
        View view = list().recyclerView;
        // Sends one down, one move halfway and one up, 50 ms apart. DragTracker takes the
        // direction from the up Y against the down Y, so 600 to 200 gives -400, which is UP.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 100, android.view.MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }
}
