/*
 * Robolectric tests drive the forum's account screen, sign-up and sign-out, inbox, people list,
 * profile topics, statistics and conversation list against a ForumServer that is started before
 * each test and stopped after it. Each test builds activities with Robolectric, fills and clicks
 * their views, and reads started intents back from the shadow queues. Card rows are found and
 * tapped by their label text. Results arrive asynchronously, so every check on loaded data goes
 * through waitUntil, which keeps the main looper running until a condition holds or the time runs
 * out.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ui.forum.ForumTopicFragment;
import app.data.StatisticItem;
import app.data.model.AccountSession;
import app.forum.ForumTest;
import it.gmariotti.cardslib.library.view.CardViewNative;
import stub.forum.ForumServer;

/** The forum account, statistics and conversations, run against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
    /**
     * Module id used for every session lookup and sign-in, and expected as the ARG_MODULE_ID extra
     * of every started intent.
     */
    static final long MODULE = 6;
    /**
     * A new server per test, so data or config changed by one test (for example "people" or
     * "statistics") does not carry into the next.
     */
    ForumServer server;
    ApplicationContext app;
    /**
     * Built lazily by openAccount and kept for the rest of the test, so later calls reuse the same
     * activity and only navigate through its menu.
     */
    MainActivity main;

    /**
     * Runs before each test; the application is cast to ApplicationContext so tests can reach its
     * forumManager, moduleManager and preferences directly.
     */
    @Before
    public void startServer() throws Exception {
        server = new ForumServer();
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs even when a test stopped and restarted the server itself, so the server is always
     * stopped at the end.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 750 times; each pass advances the main looper 20 ms and also sleeps 20 ms of
     * real time. Work posted to the main thread and work running on other threads both get time to
     * finish. The limit is about 15 seconds either way. The final assert fails the test if the
     * condition still does not hold, rather than returning quietly.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Signs in synchronously through the manager and returns the module's session, so later
     * screens start out signed in as alice.
     */
    AccountSession signIn() {
        app.forumManager.signIn(MODULE, "alice", "alice-pw");
        return app.forumManager.getAccountSession(MODULE);
    }

    /** Opens the forum module, then its account screen from the forum menu; waits for the cards. */
    ForumAccountFragment openAccount() throws InterruptedException {
        // Only the first call builds MainActivity and selects the module. It clicks the module bar
        // child at the same index the module has in moduleManager's list, so the bar order must
        // match that list.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup bar = main.findViewById(R.id.module_bar_items);
            bar.getChildAt(app.moduleManager.getModules().indexOf(app.moduleManager.getModule(MODULE))).performClick();
        }
        // The account item only appears once the forum module has built its options menu, so the
        // test waits for it before using the menu.
        waitUntil(() -> shadowOf(main).getOptionsMenu() != null && shadowOf(main).getOptionsMenu().findItem(R.id.forum_menu_account) != null);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.forum_menu_account, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ForumAccountFragment);
        ForumAccountFragment fragment = (ForumAccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Returns only after the forum card is visible, so callers can read both cards' rows
        // straight away.
        waitUntil(() -> fragment.forumCard != null && fragment.forumCard.getVisibility() == View.VISIBLE);
        return fragment;
    }

    /**
     * Takes the card's child at index 1 as the container of the rows; a card laid out differently
     * would make this cast or lookup fail.
     */
    static List<View> rowViews(CardViewNative card) {
        List<View> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reads each row's R.id.row_label text in display order; the tests compare these lists with
     * exact expected orders.
     */
    static List<String> rows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        for (View row : rowViews(card)) {
            labels.add(((TextView) row.findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    static String title(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /**
     * If no row has the label, indexOf gives -1 and get(-1) throws, so a missing row fails the
     * test immediately.
     */
    static void tap(CardViewNative card, String label) {
        rowViews(card).get(rows(card).indexOf(label)).performClick();
    }

    /**
     * Takes the next intent from the application's queue of started activities, so each call
     * checks the next start in order. A missing ARG_MODULE_ID reads as 0, which fails the module
     * check.
     */
    Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    /**
     * Activities started for a result are recorded on the starting activity's shadow, not the
     * application's, so this reads from the given activity and also checks the request code.
     */
    Intent nextForResult(Activity from, Class<?> activity, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(MODULE, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        return started.intent;
    }

    /**
     * Uses String.valueOf on each adapter item, so the assertions depend on each item's toString,
     * for example "sender: subject\nbody".
     */
    static List<String> listTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return texts;
    }

    @Test
    public void accountRowsFollowSignInAndForumSupport() throws Exception {
        // Set before the screen loads, so the first forum card has only Statistics and no People
        // row.
        server.data.config.put("people", false);
        ForumAccountFragment fragment = openAccount();
        assertEquals("Account", title(fragment.accountCard));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(fragment.accountCard));
        assertEquals(Arrays.asList("Statistics"), rows(fragment.forumCard));
        tap(fragment.accountCard, "Sign in");
        nextForResult(main, ForumSignInActivity.class, 3);
        tap(fragment.accountCard, "Sign up");
        nextForResult(main, ForumSignUpActivity.class, 7);
        tap(fragment.forumCard, "Statistics");
        nextStarted(ForumStatisticsActivity.class);
        // Submitting a search query starts the search activity with the text in ARG_SEARCH_QUERY.
        fragment.onQueryTextSubmit("rules");
        assertEquals("rules", nextStarted(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));

        // Signed out without sign-up: only Sign in. Signed in without messages: no Messages row.
        fragment.accountSession.config.put("sign_up", false);
        // Changes to the session config only show after a refresh, which is triggered from the
        // options menu and then awaited.
        fragment.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh));
        waitUntil(() -> rows(fragment.accountCard).equals(Arrays.asList("Sign in")));
        fragment.accountSession.config.put("messages", false);
        fragment.accountSession.config.put("people", true);
        signIn();
        fragment.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh));
        // Waits for three rows because the refresh runs asynchronously. With messages off and
        // people on, the signed-in account card drops Messages and the forum card gains People.
        waitUntil(() -> rows(fragment.accountCard).size() == 3);
        assertEquals("alice", title(fragment.accountCard));
        assertEquals(Arrays.asList("Conversations", "Profile", "Sign out"), rows(fragment.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), rows(fragment.forumCard));
        tap(fragment.accountCard, "Conversations");
        nextStarted(ForumConversationActivity.class);
        tap(fragment.accountCard, "Profile");
        Intent profile = nextStarted(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The profile intent must carry both the signed-in user's name and the server's id for
        // alice as strings.
        assertEquals("2", profile.getStringExtra("ARG_USER_ID"));
        tap(fragment.forumCard, "People");
        nextStarted(ForumPeopleActivity.class);
    }

    @Test
    public void signUpThenSignOut() throws Exception {
        ForumAccountFragment fragment = openAccount();
        tap(fragment.accountCard, "Sign up");
        Intent intent = nextForResult(main, ForumSignUpActivity.class, 7);
        // Builds the sign-up activity from the captured intent, so it gets the same module id
        // extra as the real start.
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get();
        ((EditText) signUp.findViewById(R.id.user_name)).setText("dave");
        ((EditText) signUp.findViewById(R.id.email)).setText("dave@localhost");
        ((EditText) signUp.findViewById(R.id.password)).setText("dave-pw");
        signUp.findViewById(R.id.sign_up).performClick();
        // Sign-up finishes the activity only after the server accepts, so isFinishing shows the
        // request has completed.
        waitUntil(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        AccountSession session = app.forumManager.getAccountSession(MODULE);
        assertEquals("dave", app.preferences.getForumUserName(session));
        String daveId = app.preferences.getForumUserId(session);
        // The user id stored in preferences must also be in the server's signedIn set, so the
        // client and the server agree on the session.
        assertTrue(server.signedIn.contains(daveId));

        // The result reopens the module; the account then shows the signed-in rows.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ForumBrowseRootFragment);
        ForumAccountFragment account = openAccount();
        assertEquals("dave", title(account.accountCard));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account.accountCard));
        tap(account.accountCard, "Messages");
        // From the account card, Messages opens the inbox, so no conversation id extra is set.
        assertNull(nextStarted(ForumMessageActivity.class).getStringExtra("ARG_CONVERSATION_ID"));

        // Sign out asks first; Yes clears the user and its stored name and id, and the server's session.
        tap(account.accountCard, "Sign out");
        // Sign out does nothing until the confirmation dialog's positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out of this forum?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing out is asynchronous, so the test waits for the server to drop the id before
        // checking the local session and preferences.
        waitUntil(() -> !server.signedIn.contains(daveId));
        assertNull(session.user);
        assertNull(app.preferences.getForumUserName(session));
        assertNull(app.preferences.getForumUserId(session));
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ForumBrowseRootFragment);
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(openAccount().accountCard));
    }

    @Test
    public void signUpRefusedShowsTheServersMessage() throws Exception {
        // The activity is built directly with only the module extra; no email is entered and "bob"
        // already exists on the server.
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MODULE);
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get();
        ((EditText) signUp.findViewById(R.id.user_name)).setText("bob");
        ((EditText) signUp.findViewById(R.id.password)).setText("x");
        signUp.findViewById(R.id.sign_up).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("That user name is taken.", ShadowToast.getTextOfLatestToast());
        // A refused sign-up keeps the activity open and leaves the session with no user.
        assertTrue(!signUp.isFinishing() && app.forumManager.getAccountSession(MODULE).user == null);
    }

    @Test
    public void inboxPeopleAndProfileTopics() throws Exception {
        signIn();
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MODULE);
        ForumMessageActivity inbox = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get();
        ListView messages = inbox.findViewById(R.id.list);
        waitUntil(() -> messages.getAdapter() != null);
        // The inbox lists one entry per message, in the server's order, as sender, subject and
        // body.
        assertEquals(Arrays.asList("admin: Welcome\nWelcome to the forum, alice.", "bob: Hiking\nComing on Saturday?"), listTexts(messages));

        ForumPeopleActivity people = Robolectric.buildActivity(ForumPeopleActivity.class, intent).setup().get();
        ListView online = people.findViewById(R.id.list);
        waitUntil(() -> online.getAdapter() != null);
        assertTrue(listTexts(online).containsAll(Arrays.asList("admin", "bob")));
        // The people screen lists only online users: admin and bob are present, carol is absent.
        assertTrue(!listTexts(online).contains("carol"));

        intent.putExtra("ARG_USER_NAME", "carol").putExtra("ARG_USER_ID", "4");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        assertEquals("carol", profile.getTitle().toString());
        ForumTopicFragment topics = (ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.forum_account_frame);
        // Profile topics load asynchronously into the fragment hosted in R.id.forum_account_frame;
        // the test waits until the adapter has at least one item.
        waitUntil(() -> topics.adapter != null && topics.adapter.getCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < topics.adapter.getCount(); i++) {
            titles.add(topics.adapter.getItem(i).title);
        }
        List<String> expected = new ArrayList<>();
        // The expected titles are all server topics whose author field equals the profile's user
        // id "4".
        for (ForumServer.Topic topic : server.data.topics) {
            if (topic.author.equals("4")) {
                expected.add(topic.title);
            }
        }
        // Both lists are sorted first, so the check ignores the order in which topics are shown.
        titles.sort(null);
        expected.sort(null);
        assertEquals(expected, titles);
    }

    @Test
    public void statisticsGroupedFailureAndLongValues() throws Exception {
        // Set before the activity loads, so the Guests online row must show the number grouped
        // with commas.
        server.data.guestsOnline = 1234567;
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MODULE);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        StatisticsFragment fragment = (StatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_account_frame);
        waitUntil(() -> fragment.statsCard.getVisibility() == View.VISIBLE);
        assertEquals("Statistics", title(fragment.statsCard));
        assertEquals(Arrays.asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"), rows(fragment.statsCard));
        View guests = rowViews(fragment.statsCard).get(5);
        assertEquals("1,234,567", ((TextView) guests.findViewById(R.id.row_value)).getText().toString());
        // The Threads row is expected to show the total number of topics the server holds.
        assertEquals(String.valueOf(server.data.topics.size()), ((TextView) rowViews(fragment.statsCard).get(0).findViewById(R.id.row_value)).getText().toString());

        // A value over 20 characters is shortened; a tap shows it whole.
        StatisticItem item = new StatisticItem();
        item.label = "Posts";
        item.value = "123,456,789,012,345,678,901";
        // Swaps in a card with a single 27-character value. The row shows the first 19 characters
        // plus "..." (22 characters in all), and a click shows the full value in a toast.
        StatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        card.setItems(Arrays.asList(item));
        fragment.statsCard.replaceCard(card);
        View row = rowViews(fragment.statsCard).get(0);
        assertEquals("123,456,789,012,345...", ((TextView) row.findViewById(R.id.row_value)).getText().toString());
        row.performClick();
        assertEquals("123,456,789,012,345,678,901", ShadowToast.getTextOfLatestToast());

        // Failure on refresh: the card goes, the empty view shows, with the server's message.
        server.data.config.put("statistics", false);
        // With statistics turned off on the server, a refresh fails: the card is hidden, the empty
        // view is shown and the server's message is shown as a toast.
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh));
        waitUntil(() -> fragment.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.statsCard.getVisibility());
        assertEquals("This forum shows no statistics.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationPagesNewConversationAndMessages() throws Exception {
        signIn();
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MODULE);
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ForumConversationBoxFragment fragment = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_account_frame);
        // The first page holds 20 conversations; the test waits until all of them are in the
        // adapter.
        waitUntil(() -> fragment.adapter != null && fragment.adapter.getCount() == 20);
        // A tap on the loading footer opens nothing; a later page that fails keeps the rows shown.
        fragment.listView.performItemClick(fragment.footerView, fragment.listView.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Records the toast count before stopping the server, so a later increase proves that the
        // next page's failure was reported.
        int toasts = ShadowToast.shownToastCount();
        server.stop();
        // Selecting the last row asks for the next page. With the server down this fails, and the
        // rows already loaded stay visible.
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        server.start();
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        // After restarting the server, scrolling to the end again loads the remaining 2
        // conversations (22 in all). Position 0 is expected to be "Chat 22 with carol".
        waitUntil(() -> fragment.adapter.getCount() == 22);
        assertEquals("Chat 22 with carol", fragment.adapter.getItem(0).title);

        // Author name from the extras (not the id), and an older date.
        View first = fragment.adapter.getView(0, null, fragment.listView);
        assertEquals("alice", ((TextView) first.findViewById(R.id.conversationauthor)).getText().toString());
        // An older conversation shows its date as numbers separated by slashes, while one from
        // today shows a time with a colon.
        assertTrue(((TextView) first.findViewById(R.id.conversationtime)).getText().toString().matches("\\d+/\\d+/\\d+"));

        // New conversation, then the list reloads with it first, showing today's time.
        Menu menu = shadowOf(activity).getOptionsMenu();
        fragment.onOptionsItemSelected(menu.findItem(R.id.menu_new_conversation));
        // The new-conversation activity is started for a result with request code 8, carrying the
        // module id.
        Intent next = nextForResult(activity, ForumNewConversationActivity.class, 8);
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, next).setup().get();
        ((EditText) compose.findViewById(R.id.recipient)).setText("bob");
        ((EditText) compose.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) compose.findViewById(R.id.message)).setText("Noon?");
        compose.findViewById(R.id.send).performClick();
        waitUntil(compose::isFinishing);
        // A successful send finishes the activity with RESULT_FIRST_USER; passing that result back
        // to the conversation activity reloads the list.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
        shadowOf(activity).receiveResult(next, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> fragment.adapter.getCount() > 0 && "Lunch".equals(fragment.adapter.getItem(0).title));
        View lunch = fragment.adapter.getView(0, null, fragment.listView);
        assertTrue(((TextView) lunch.findViewById(R.id.conversationtime)).getText().toString().contains(":"));
        // The reload, and Refresh, page on to the last conversation again.
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        // The reload starts from the first page again, so paging to the end once more reaches 23
        // conversations, including "Lunch".
        waitUntil(() -> fragment.adapter.getCount() == 23);
        fragment.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        // A refresh also restarts from the first page, so the test waits for loading to end with
        // at least 20 rows before paging on again.
        waitUntil(() -> !fragment.loading && fragment.adapter.getCount() >= 20);
        fragment.listView.setSelection(fragment.listView.getCount() - 1);
        waitUntil(() -> fragment.adapter.getCount() == 23);
        // Once loading is over, the refresh menu icon is expected to be tinted white.
        assertEquals(Color.WHITE, ForumTest.iconTint(menu.findItem(R.id.menu_refresh)));

        // A tap opens that conversation's messages.
        fragment.listView.performItemClick(null, 1, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumMessageActivity.class.getName(), open.getComponent().getClassName());
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, open).setup().get();
        ListView list = messages.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("alice: Lunch\nNoon?"), listTexts(list));
    }

    @Test
    public void signedOutNewConversationAsksToSignIn() throws Exception {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MODULE);
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ForumConversationBoxFragment fragment = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_account_frame);
        // Without a signed-in user the conversation list does not load: the empty view shows, with
        // a toast asking the user to sign in.
        waitUntil(() -> fragment.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        // When signed out, New conversation starts the sign-in activity with a plain start, not
        // for a result.
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_new_conversation));
        nextStarted(ForumSignInActivity.class);
    }
}
