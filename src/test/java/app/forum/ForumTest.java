/*
 * Drives the forum module of MainActivity under Robolectric against a ForumServer that is started
 * fresh before each test and stopped after it. Helpers locate the fragment currently shown inside
 * the module's root fragment, read the titles of the rows laid out on screen, click rows by title,
 * and poll conditions while idling the main looper so that results from background loads reach the
 * UI. The tests change server.data and server.signedIn directly to control what the next load
 * returns, then check the lists, menus, intents, toasts and stored sign-in that follow.
 * openForumModule (or one of the helpers that call it) must run before shown, list, rows or click,
 * because those helpers read the activity it builds.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumListItem;
import app.core.ui.forum.ForumTopicFragment;
import app.forum.topic.ForumBrowseFragment;
import stub.forum.ForumServer;

/** The forum lists, menu, topics, search, new topics and sign-in, run against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Module id used to open the forum and to call forumManager; the tests also expect it back in
     * the ARG_MODULE_ID extra of the intents the forum starts.
     */
    static final long MODULE = 6;
    ForumServer server;
    ApplicationContext app;
    MainActivity activity;

    /**
     * A new server for every test keeps data edits and sign-ins from leaking between tests. app is
     * the Robolectric application whose forumManager, forumState and preferences the tests
     * inspect.
     */
    @Before
    public void startServer() throws Exception {
        server = new ForumServer();
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Tests that stop the server part-way through start it again before they end, so this stop
     * always follows a start.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Checks the condition before each round, so one that already holds returns at once. Otherwise
     * each round idles the main looper, delivering posted load results, then sleeps 20 ms, for up
     * to 1500 rounds (about 30 seconds). The final assertTrue fails the test if the condition
     * never held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Signs in through forumManager without the sign-in screen, so the tests that need a user skip
     * that UI.
     */
    void signIn() {
        assertTrue(app.forumManager.signIn(MODULE, "alice", "alice-pw").success);
    }

    void openForumModule() throws InterruptedException {
        // setup() runs the activity through create, start and resume, so the forum module can be
        // opened at once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", MODULE, "module-forum", false, true);
        // The instanceof check comes first because rows() dereferences shown() and would throw
        // while nothing is shown yet.
        waitUntil(() -> shown() instanceof ForumBrowseFragment && rows().size() > 0);
    }

    /** The fragment shown by the module's root fragment. */
    Fragment shown() {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Returning null lets wait conditions see "not shown yet" instead of throwing during
        // fragment transactions.
        if (root == null || !root.isAdded())
            return null;
        // The browse frame is checked first, so while it holds a fragment the topic frame is
        // ignored.
        Fragment browse = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        return browse != null ? browse : root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    /**
     * Throws if shown() is null, so callers must first make sure a fragment is shown.
     */
    ListView list() {
        return shown().getView().findViewById(R.id.list);
    }

    /** The visible rows' titles (forum rows by name, topic rows by title). */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        ListView list = list();
        // Only child views that are laid out count, so rows scrolled off screen are missing. Topic
        // rows carry topictitle and forum rows carry title; header and footer rows carry neither
        // and are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.topictitle);
            if (title == null)
                title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** All rows of a topic list, loaded or not on screen. */
    static List<String> items(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than the views, so every loaded row is included. Forum entries
        // get a "forum:" prefix to keep them apart from topic ids: a forum named Local news yields
        // "forum:Local news", and a topic yields its id, such as "104".
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            ForumListItem item = fragment.adapter.getItem(i);
            titles.add(item.type == ForumListItem.ItemType.Forum ? "forum:" + item.forumName : item.topicId);
        }
        return titles;
    }

    /** The topic list that replaced the given fragment, once loaded. */
    ForumTopicFragment topics(Fragment previous) throws InterruptedException {
        // Requires a different fragment than previous, with an adapter and no load running.
        // Passing null accepts whatever topic list is shown, since shown() is then non-null.
        waitUntil(() -> shown() != previous && shown() instanceof ForumTopicFragment
                && ((ForumTopicFragment) shown()).adapter != null && !((ForumTopicFragment) shown()).loading);
        return (ForumTopicFragment) shown();
    }

    void click(String title) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.topictitle);
            if (text == null)
                text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                // The child index is counted from the first visible row, so adding
                // getFirstVisiblePosition gives the list position with header rows included, which
                // is what performItemClick expects.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Only on-screen rows are searched, so a test must scroll the target into view before
        // clicking it.
        throw new AssertionError(title + " not in " + rows());
    }

    ForumTopicFragment openGeneralDiscussion() throws InterruptedException {
        openForumModule();
        click("General discussion");
        return topics(null);
    }

    @Test
    public void treeOpensSubForumsAndLeafTopicsPageByPage() throws Exception {
        // At the root, the tree lists the three top-level forums in server order.
        openForumModule();
        assertEquals(Arrays.asList("News", "General discussion", "Help and feedback"), rows());
        assertEquals("Forum", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        click("News");
        // News holds sub-forums, so clicking it shows another list of forum rows rather than
        // topics.
        waitUntil(() -> rows().equals(Arrays.asList("Local news", "World news")));
        click("World news");
        waitUntil(() -> rows().equals(Arrays.asList("Europe")));
        // Two back presses unwind World news and News, returning to the root list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> rows().contains("General discussion"));

        ForumTopicFragment fragment = openGeneralDiscussionFromTree();
        // announcements, then stickies, then topics by latest reply; the deleted announcement is left out
        assertEquals(Arrays.asList("101", "102", "105", "104", "225", "224"), items(fragment).subList(0, 6));
        // The first page holds 24 rows. Selecting the last row (the loading footer) asks for the
        // next page, which brings the total to 29 and ends paging.
        assertEquals(24, fragment.adapter.getCount());
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        waitUntil(() -> fragment.adapter.getCount() == 29 && !fragment.loading);
        assertFalse(fragment.hasMore);

        // the menu and a pull reload the first page from the server, and paging starts again
        server.data.topics.get(29).title = "Renamed on the server";
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> fragment.adapter.getCount() >= 24 && "Renamed on the server".equals(fragment.adapter.getItem(4).title));
        // Paging all the way to 29 again after the refresh shows the page counter was reset, not
        // kept from before.
        scrollToEnd(fragment, 29);
        server.data.topics.get(29).title = "Renamed again";
        // Called directly, as the pull gesture would call it.
        fragment.onRefresh();
        waitUntil(() -> fragment.adapter.getCount() >= 24 && "Renamed again".equals(fragment.adapter.getItem(4).title));
        scrollToEnd(fragment, 29);

        // the toolbar icons take the bar's contrast colour: white on the blue bar
        assertEquals(Color.WHITE, iconTint(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh)));
    }

    static void scrollToEnd(ForumTopicFragment fragment, int count) throws InterruptedException {
        // Selecting the last position (the footer) triggers the next-page load. The count must be
        // the final total, or the wait times out.
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        waitUntil(() -> fragment.adapter.getCount() == count && !fragment.loading);
    }

    /** The colour that IconTinter gave the menu item's icon. */
    public static int iconTint(MenuItem item) {
        // Reads the private mBitmapState.mTint of the icon through reflection, so the icon must be
        // a drawable that has those fields. getDefaultColor gives the tint for the default state.
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(item.getIcon(), "mBitmapState"), "mTint");
        return tint.getDefaultColor();
    }

    ForumTopicFragment openGeneralDiscussionFromTree() throws InterruptedException {
        // Unlike openGeneralDiscussion, this does not reopen the module, so it works after the
        // test has navigated back through the tree.
        click("General discussion");
        return topics(null);
    }

    @Test
    public void menuListsEachModeForTheSignedInUser() throws Exception {
        // Signs in first so the user-specific menu modes return rows.
        signIn();
        openForumModule();
        // Each row of expected holds the items for the menu entry at the same index in menu below.
        String[][] expected = {
                {"forum:Local news", "forum:Help and feedback", "104", "210", "205"},
                {"111", "301", "204", "203"},
                {"225", "224", "221", "104", "218", "217", "215", "111", "214", "213", "303", "212", "209", "302", "206", "205", "203", "202", "201"},
                {"225", "221", "217", "213", "303", "209", "205", "201"},
                {"224", "104", "218", "215", "111", "214", "212", "302", "206", "203", "202"}};
        int[] menu = {R.id.forum_menu_subscribed, R.id.forum_menu_unread, R.id.forum_menu_participated,
                R.id.forum_menu_started_by, R.id.forum_menu_replied_by};
        for (int i = 0; i < menu.length; i++) {
            // Each menu choice replaces the shown fragment, so the old one is captured to wait for
            // its replacement.
            Fragment before = shown();
            assertTrue(shadowOf(activity).clickMenuItem(menu[i]));
            ForumTopicFragment fragment = topics(before);
            assertEquals(Arrays.asList(expected[i]), items(fragment));
        }
        Fragment before = shown();
        shadowOf(activity).clickMenuItem(R.id.forum_menu_timeline);
        assertEquals(Arrays.asList("225", "224", "223"), items(topics(before)).subList(0, 3));
        // topics(null) returns the timeline that is already shown. With no pinned rows, its first
        // page holds 20.
        assertEquals(20, topics(null).adapter.getCount());

        // the subscribed topics are kept until a refresh; a subscribed forum opens like in the tree
        server.data.subscribedTopics.get("2").add("201");
        // The subscribed list is opened again after the server change and must not show 201 until
        // the refresh below.
        before = shown();
        shadowOf(activity).clickMenuItem(R.id.forum_menu_subscribed);
        ForumTopicFragment subscribed = topics(before);
        assertFalse(items(subscribed).contains("201"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> !subscribed.loading && items(subscribed).contains("201"));
        // Local news appears among the subscribed items as a forum row, and tapping it opens its
        // topics.
        click("Local news");
        waitUntil(() -> shown() instanceof ForumTopicFragment && rows().contains("Road works on Main Street"));
        // The browse entry returns from the menu lists to the root of the tree.
        shadowOf(activity).clickMenuItem(R.id.forum_menu_browse);
        waitUntil(() -> shown() instanceof ForumBrowseFragment && rows().contains("News"));
    }

    @Test
    public void tapOpensTheTopicAddress() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion();
        // Announcement rows open their own address, which differs from the address used for topic
        // rows.
        click("Forum rules");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:18472/announcement/101", intent.getDataString());
        // List positions count the header rows, so headerCount is added to the adapter index to
        // scroll topic 225 into view.
        fragment.listView.setSelection(items(fragment).indexOf("225") + fragment.headerCount);
        waitUntil(() -> rows().contains("Volunteering in town"));
        click("Volunteering in town");
        assertEquals("http://localhost:18472/topic/225?f=2", shadowOf(activity).getNextStartedActivity().getDataString());
        // A tap also records the tapped row as the selected item in forumState.
        assertEquals("225", app.forumState.selectedItem.topicId);
        // the loading footer holds no topic: a tap on it opens nothing
        fragment.listView.performItemClick(fragment.footerView, fragment.listView.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A context-menu choice on the list row at position (header row included). */
    static RoboMenuItem contextItem(int id, ListView list, int position) {
        // The menu info points at the child view for position, found by subtracting the first
        // visible position, so the row must be on screen when the choice is handled.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
            }
        };
    }

    @Test
    public void contextMenuSubscribesUnsubscribesAndShares() throws Exception {
        signIn();
        ForumTopicFragment fragment = openGeneralDiscussion();
        // Adds headerCount to turn the adapter index into a list position.
        int position = items(fragment).indexOf("224") + fragment.headerCount;
        ListView list = fragment.listView;
        list.setSelection(position);
        // Waits until the row is first on screen so that contextItem finds its child view.
        waitUntil(() -> list.getFirstVisiblePosition() == position);

        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, position));
        // The subscription must reach the server first. The row's subscribe icon must then show as
        // well.
        waitUntil(() -> server.data.subscribedTopics.get("2").contains("224"));
        waitUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).getVisibility() == View.VISIBLE);
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, position));
        waitUntil(() -> !server.data.subscribedTopics.get("2").contains("224"));

        // Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent with the topic
        // title as subject and the title plus address as text.
        fragment.onContextItemSelected(contextItem(R.id.menu_share, list, position));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Night sky photos", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Night sky photos\n\nhttp://localhost:18472/topic/224?f=2", share.getStringExtra(Intent.EXTRA_TEXT));

        // the server refuses a user it does not hold as signed in, and its message is shown
        server.signedIn.clear();
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, position));
        waitUntil(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));

        // a refusal that comes after the list is left still shows its message
        int toasts = ShadowToast.shownToastCount();
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, position));
        activity.openModule("Twitter", 5L, "module-twitter", false, true);
        // Runs the pending module switch at once, so the forum list is replaced without waiting
        // for a later looper pass.
        activity.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void searchListsMatchingTopics() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion();
        // A submitted query leaves the current list in place and starts ForumSearchActivity
        // through the application context, which is why shadowOf(app) is asked for the intent.
        fragment.onQueryTextSubmit("coffee");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));

        // The search screen is built from the intent that was started, so it receives the same
        // module id and query.
        ActivityController<ForumSearchActivity> search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup();
        waitUntil(() -> {
            ForumTopicFragment f = (ForumTopicFragment) search.get().getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
            return f.adapter != null && items(f).equals(Arrays.asList("223", "201"));
        });
        // The search screen's title is set to the query.
        assertEquals("coffee", search.get().getTitle());
    }

    @Test
    public void newTopicAsksSignedOutUsersToSignInAndPostsForSignedInOnes() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion();
        // Paging to the end before posting lets the final scroll show that paging starts over with
        // one more topic.
        scrollToEnd(fragment, 29);
        // While signed out, the button sends the user to the sign-in screen instead of the
        // new-topic screen.
        fragment.newTopicButton.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));

        signIn();
        fragment.newTopicButton.performClick();
        // Once signed in, the new-topic screen is started from the activity, and the intent
        // carries the id of the open forum.
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumNewTopicActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("2", post.getStringExtra("ARG_FORUM_ID"));

        ActivityController<ForumNewTopicActivity> screen = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup();
        ((EditText) screen.get().findViewById(R.id.forum_subject)).setText("Snow tomorrow");
        ((EditText) screen.get().findViewById(R.id.forum_message)).setText("Bring boots.");
        screen.get().findViewById(R.id.forum_post_button).performClick();
        // A successful post finishes the screen with RESULT_FIRST_USER.
        waitUntil(() -> screen.get().isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen.get()).getResultCode());

        // Hands that result back to the main activity with the same intent. This makes the list
        // reload, putting the new topic at index 4, after the four pinned rows, and raising the
        // total to 30.
        shadowOf(activity).receiveResult(post, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> !fragment.loading && fragment.adapter.getCount() >= 20 + 4 && "Snow tomorrow".equals(fragment.adapter.getItem(4).title));
        scrollToEnd(fragment, 30);
    }

    static void drag(View view, float fromY, float toY) {
        // Down, move and up share one down time, 10 ms apart, at x 100, and are sent straight to
        // the given view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void scrollingHidesAndShowsTheButtonAndToolbar() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion();
        assertFalse(fragment.newTopicButton.isHidden());
        // Dragging the finger up, from 600 to 200, scrolls the list down, which hides both the
        // new-topic button and the toolbar. Dragging back shows them again.
        drag(fragment.listView, 600, 200);
        assertTrue(fragment.newTopicButton.isHidden());
        assertFalse(activity.isToolbarShown());
        drag(fragment.listView, 200, 600);
        assertFalse(fragment.newTopicButton.isHidden());
        assertTrue(activity.isToolbarShown());
    }

    @Test
    public void signInRefusesAWrongPasswordThenStoresTheUser() throws Exception {
        // The module id extra tells the screen which forum account to sign in to.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", MODULE);
        ActivityController<ForumSignInActivity> screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup();
        Activity signInScreen = screen.get();
        ((EditText) signInScreen.findViewById(R.id.forum_user_name)).setText("alice");
        ((EditText) signInScreen.findViewById(R.id.forum_password)).setText("wrong");
        signInScreen.findViewById(R.id.forum_sign_in_button).performClick();
        // A wrong password shows the server's message, leaves the screen open and leaves the
        // session signed out.
        waitUntil(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signInScreen.isFinishing());
        assertFalse(app.forumManager.getAccountSession(MODULE).isSignedIn());

        ((EditText) signInScreen.findViewById(R.id.forum_password)).setText("alice-pw");
        signInScreen.findViewById(R.id.forum_sign_in_button).performClick();
        // Success finishes with RESULT_OK, stores the user name and id for the session in
        // preferences, and leaves the server holding id 2 as signed in.
        waitUntil(signInScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen).getResultCode());
        assertEquals("alice", app.preferences.getForumUserName(app.forumManager.getAccountSession(MODULE)));
        assertEquals("2", app.preferences.getForumUserId(app.forumManager.getAccountSession(MODULE)));
        assertTrue(server.signedIn.contains("2"));
    }

    @Test
    public void storedUserIsKeptOnlyWhileTheServerHoldsTheSignIn() throws Exception {
        signIn();
        // reset followed by loadConfig rebuilds the manager's state from the module, so no user is
        // logged in afterwards.
        app.forumManager.reset();
        app.forumManager.loadConfig(MODULE);
        assertFalse(app.forumManager.isLoggedIn());
        // logIn with the stored name and id, then loadUser, restores the user only while the
        // server still holds the sign-in.
        app.forumManager.logIn("alice", "2");
        app.forumManager.loadUser(MODULE);
        assertEquals("alice", app.forumManager.getAccountSession(MODULE).user.userName);

        // After signOut the server drops the id, so the same logIn and loadUser sequence leaves
        // the user null.
        assertTrue(app.forumManager.signOut(MODULE));
        assertFalse(server.signedIn.contains("2"));
        app.forumManager.logIn("alice", "2");
        app.forumManager.loadUser(MODULE);
        assertNull(app.forumManager.getAccountSession(MODULE).user);
    }

    @Test
    public void listsShowEmptyAndErrorViews() throws Exception {
        openForumModule();
        // signed out, there is nothing unread
        shadowOf(activity).clickMenuItem(R.id.forum_menu_unread);
        ForumTopicFragment fragment = topics(shown());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        // The forum menu listener is set on the activity while the forum module is open.
        assertNotNull(activity.forumMenuListener);

        // With the server down, the timeline load fails: the new list shows its empty view and the
        // standard error toast.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.forum_menu_timeline);
        waitUntil(() -> shown() != fragment && shown() instanceof ForumTopicFragment && ((ForumTopicFragment) shown()).emptyView != null
                && ((ForumTopicFragment) shown()).emptyView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

        // a later page that fails keeps the rows shown, and scrolling asks for it again
        server.start();
        // The failed list is captured so that the wait sees the timeline that replaces it.
        Fragment failed = shown();
        shadowOf(activity).clickMenuItem(R.id.forum_menu_timeline);
        ForumTopicFragment timeline = topics(failed);
        // Counting the toasts before stopping the server lets the wait detect the failure toast
        // for the later page.
        int toasts = ShadowToast.shownToastCount();
        server.stop();
        // Selecting the footer asks for the next page, which fails while the list stays visible
        // with its rows.
        timeline.listView.setSelection(timeline.listView.getCount() - 1);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(View.VISIBLE, timeline.listView.getVisibility());
        server.start();
        // After the restart, scrolling to the footer again loads the page, raising the count above
        // the first 20.
        timeline.listView.setSelection(timeline.listView.getCount() - 1);
        waitUntil(() -> timeline.adapter.getCount() > 20);

        // another module takes the forum menu away
        activity.openModule("Twitter", 5L, "module-twitter", false, true);
        assertNull(activity.forumMenuListener);
    }
}
