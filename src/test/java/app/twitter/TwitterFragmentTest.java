/*
 * Robolectric tests of the Twitter module. open() builds a fresh MainActivity, rewrites the
 * Twitter timeline settings in the app's metadata, clicks the module's bar button and waits until
 * the TwitterFragment has finished loading. Each test then checks the rows, the empty view, the
 * toast or the title. waitFor advances the main looper and real time together, so both posted UI
 * work and loads on other threads get to run. pull and drag send synthetic touch gestures, and
 * finishAnimations ends the swipe layout's animations so that a pull's refresh happens at once.
 */
package app.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.ksa.news_today.R;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    /**
     * Both are set by open() and read by every helper below, so each test calls open first; a
     * second open replaces both.
     */
    private MainActivity activity;
    private TwitterFragment fragment;

    /** Opens the Twitter module from the module bar with the given timeline settings and waits for the load. */
    private void open(String type, String value1, String value2) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // The settings are written after setup() and before the click below, since the fragment
        // that shows them is only created by that click.
        MetadataModuleTwitter settings = app.metadataManager.getModuleTwitter("module-twitter");
        settings.TimelineType = type;
        settings.TimelineTypeValue1 = value1;
        settings.TimelineTypeValue2 = value2;
        List<Module> modules = app.moduleManager.getModules();
        // Button i of the module bar belongs to module i, the order MainActivityTest checks, so
        // the index found here is the button to click.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getType().equals("Twitter")) {
                ((ViewGroup) activity.findViewById(R.id.module_bar_items)).getChildAt(i).performClick();
            }
        }
        // The click commits the fragment later, so the fragment is looked up only once the content
        // frame holds it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof TwitterFragment);
        fragment = (TwitterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Loading is over when the progress bar is gone and one outcome shows: the empty view (a
        // failed load), no adapter (an unknown type) or more than one row. getCount includes the
        // header row, so a count above 1 means at least one tweet.
        waitFor(() -> fragment.progressBar.getVisibility() == View.GONE
                && (fragment.emptyView.isShown() || fragment.listView.getAdapter() == null || fragment.listView.getCount() > 1));
    }

    private static void waitFor(BooleanSupplier condition) {
        // This runs at most 500 rounds of 10 ms looper time plus a 10 ms real sleep, roughly 5 s.
        // The sleep lets background loads advance while the looper runs what they post back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The ids of the tweets shown, after the header row. */
    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        // Starting at the header count skips the header row; every later row is cast to Tweet to
        // read its id.
        for (int i = fragment.listView.getHeaderViewsCount(); i < fragment.listView.getCount(); i++) {
            ids.add(((Tweet) fragment.listView.getItemAtPosition(i)).id);
        }
        return ids;
    }

    private boolean listShown() {
        // This checks the views' own visibility flags, not isShown, so the answer doesn't depend
        // on their parents.
        return fragment.listView.getVisibility() == View.VISIBLE && fragment.emptyView.getVisibility() == View.GONE;
    }

    /** A user timeline shows that user's tweets, newest first, under a title tinted for the bar. */
    @Test
    public void userTimeline() {
        open("User", "newsdesk", "");
        assertEquals(Arrays.asList(1006L, 1004L, 1001L), shownIds());
        assertTrue(listShown());
        // The title must be a Spanned, and its first ForegroundColorSpan must carry white; a plain
        // String title would fail this cast.
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        assertEquals("Twitter", title.toString());
        assertEquals(Color.WHITE, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    /** A search shows the tweets holding every word of the query. */
    @Test
    public void searchTimeline() {
        open("Search", "Tram LINE", "");
        assertEquals(Arrays.asList(1006L, 1001L), shownIds());
    }

    /** A collection shows its tweets. */
    @Test
    public void collectionTimeline() {
        open("Collection", "5001", "");
        assertEquals(Arrays.asList(1006L, 1004L, 1001L), shownIds());
    }

    /** A list (owner in value 1, slug in value 2) shows the tweets of its members. */
    @Test
    public void listTimeline() {
        open("List", "newsdesk", "local");
        assertEquals(Arrays.asList(1007L, 1005L, 1003L, 1002L), shownIds());
    }

    /** An unknown timeline type gives the error toast and no list; refreshing it then does nothing. */
    @Test
    public void unknownTypeShowsErrorToast() throws Exception {
        open("Likes", "newsdesk", "");
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, fragment.listView.getAdapter());
        // With no adapter, neither the menu refresh nor the pull has anything to reload; the test
        // only needs them not to throw and the spinner to stop.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        SwipeRefreshLayout swipe = pull();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** An unknown user, collection or list fails the load: the empty view replaces the list. */
    @Test
    public void unknownSourcesShowEmptyView() {
        for (String[] source : new String[][]{{"User", "nobody", ""}, {"Collection", "42", ""}, {"List", "newsdesk", "nolist"}}) {
            open(source[0], source[1], source[2]);
            assertTrue(Arrays.toString(source), fragment.emptyView.isShown());
            assertEquals(View.GONE, fragment.listView.getVisibility());
        }
    }

    /** Refreshing from the menu and by pulling swaps list and empty view on failure and on success. */
    @Test
    public void refreshFromMenuAndPull() throws Exception {
        open("User", "newsdesk", "");
        // The working adapter is kept, and one over the unknown user "nobody" takes its place, so
        // the menu refresh fails and the empty view must replace the list.
        TweetTimelineListAdapter working = fragment.timelineAdapter;
        fragment.timelineAdapter = new TweetTimelineListAdapter.Builder(activity)
                .setTimeline(new UserTimeline.Builder().screenName("nobody").build()).build();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> fragment.emptyView.isShown());
        assertEquals(View.GONE, fragment.listView.getVisibility());

        // Putting the working adapter back lets the pull's reload succeed, so the list returns and
        // the spinner stops.
        fragment.timelineAdapter = working;
        SwipeRefreshLayout swipe = pull();
        waitFor(this::listShown);
        waitFor(() -> !swipe.isRefreshing());
    }

    /** Pulls the list down far enough to refresh. */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The gesture is a down at y=100, then moves every 40 px from 120 to 900 (20 moves, 800 px
        // in all), far past the distance the swipe layout needs to start a refresh. All events
        // share one timestamp.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int y = 120; y <= 900; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 900, 0));
        finishAnimations(swipe);
        return swipe;
    }

    /** Dragging up hides the toolbar and the module bar, dragging down shows them again. */
    @Test
    public void scrollHidesAndShowsBars() {
        open("User", "newsdesk", "");
        ListView list = fragment.listView;
        View toolbar = activity.findViewById(R.id.toolbar);
        View moduleBar = activity.findViewById(R.id.module_bar);
        drag(list, 300, 100);
        assertFalse(toolbar.isShown());
        assertFalse(moduleBar.isShown());
        drag(list, 100, 300);
        assertTrue(toolbar.isShown());
        assertTrue(moduleBar.isShown());
    }

    /** Ends the view animations under the view, as the last frame would (the pull's spinner then calls onRefresh). */
    private static void finishAnimations(View view) throws Exception {
        if (view.getAnimation() != null) {
            // onAnimationEnd is protected in View, so it is reached by reflection with
            // setAccessible; it is called only when an animation is attached.
            Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            onAnimationEnd.setAccessible(true);
            onAnimationEnd.invoke(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // The gesture is one down, one move at the midpoint and an up, all at x=50: drag(list,
        // 300, 100) passes through 200 and lifts at 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
        // Idling runs the main-thread work the gesture posted, so the bars have changed before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
