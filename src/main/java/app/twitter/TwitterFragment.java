/*
 * Shows a Twitter timeline for one configured module in a list with pull-to-refresh. onCreate
 * caches the activity, the application context and a tweet action callback. onViewCreated reads
 * the module id, titles the action bar, looks up the module's Twitter metadata, binds the views
 * and starts TimelineLoadTask. That task initialises the Twitter SDK off the main thread and
 * builds an adapter for the configured timeline type, which onPostExecute attaches to the list.
 * The refresh menu item and the swipe gesture both refresh through that adapter, then show either
 * the list or the empty view. Up and down scroll gestures hide or show the toolbar.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.util.ColorUtils;
import app.feed.util.DisplayUtils;
import app.feed.util.ErrorLogger;
import app.feed.ui.ForumHostFragment;
import app.feed.helper.ModuleTitles;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.ksa.news_today.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {

    /**
     * Resolves the action bar size attribute defined by the current theme. The dimension is converted to
     * pixels according to the current DisplayMetrics object.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        // -1 is returned when the theme does not resolve the attribute.
        int actionBarSize = typedArray.getDimensionPixelSize(0, -1);
        // The array is returned to the system pool and must not be read after this call.
        typedArray.recycle();
        return actionBarSize;
    }

    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public Callback<Tweet> callback;
    public MetadataModuleTwitter metadataModule;
    public TweetTimelineListAdapter timelineAdapter;
    public ProgressBar progressBar;
    public ObservableListView listView;
    public TextView emptyView;
    public long moduleId;
    public Module module;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity.setTopBarVisibility(View.GONE);
        mainActivity.setBottomBarVisibility(View.GONE);

        // The toolbar is reset only when this fragment is not nested in a ForumHostFragment.
        if (!(getParentFragment() instanceof ForumHostFragment)) {
            mainActivity.resetToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainActivity = (MainActivity) getActivity();
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();

        // This callback is handed to every adapter built in TimelineLoadTask as its action
        // callback. Success shows the list, and failure shows the empty view instead.
        callback = new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {

                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void failure(TwitterException exc) {

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        };

        // Without this the options menu methods below are not called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflating with a null parent means the layout root's own layout parameters are not resolved
     * against a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.twitter, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            Callback<TimelineResult<Tweet>> refreshCallback = new Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                public void failure(TwitterException exc) {

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            };

            // Either outcome swaps which of the list and the empty view is visible. Exactly one of
            // them is shown afterwards. Without an adapter (still loading, or none was built)
            // there is nothing to refresh.
            if (timelineAdapter != null)
                timelineAdapter.refresh(refreshCallback);
        }
        // The refresh item is not reported as consumed here, and the result always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Only the final gesture direction matters, and the down and scroll callbacks do nothing. UP
     * hides the toolbar only if it is shown, and DOWN shows it only if it is hidden, so repeated
     * gestures in one direction change nothing. Any other state leaves the bars alone.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            //If move up
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                // The bar controller is hidden and shown together with the toolbar so the two stay
                // in step.
                appContext.barController.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            //If move down
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.barController.show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Bundle bundle = getArguments();
            // A module id that matches no module makes the getName call below throw, which ends
            // this setup in the catch block.
            moduleId = bundle.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);

            ActionBar actionBar = mainActivity.getSupportActionBar();
            Spannable text = new SpannableString(ModuleTitles.localize(appContext, module.getName()));
            // The span covers the whole title, coloured to contrast with the theme's action bar
            // background.
            text.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);

            // The metadata supplies the consumer key and secret, the timeline type and its values,
            // all read by TimelineLoadTask.
            metadataModule = appContext.metadataManager.getModuleTwitter(module.getGuid());

            final MultiSwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.swipe_container);
            progressBar = getView().findViewById(R.id.progress);
            emptyView = getView().findViewById(R.id.empty);

            listView = getView().findViewById(android.R.id.list);
            // This fragment receives the list's scroll callbacks, which drive the toolbar logic in
            // onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // progressBar and listView are assigned before this call because execute runs
            // onPreExecute at once on this thread. onPostExecute is posted to the main thread, so
            // it cannot run until this method returns, and the header below is therefore added
            // before the adapter is set.
            new TimelineLoadTask().execute();

            View paddingView = new View(getActivity());
            // The header is the action bar height plus 2 dp converted to pixels, so the first
            // tweet starts below a band of that size.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(appContext, 2.0f));
            paddingView.setLayoutParams(lp);
            paddingView.setMinimumHeight(getActionBarSize());
            paddingView.setClickable(true);
            listView.addHeaderView(paddingView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every row click, the header included, shows the same short toast.
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh callbacks below turn the spinner off on both success and
                    // failure.
                    swipeRefresh.setRefreshing(true);
                    Callback<TimelineResult<Tweet>> refreshCallback = new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(TwitterException exc) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    };
                    // Without an adapter there is nothing to refresh, and the spinner stops.
                    if (timelineAdapter != null)
                        timelineAdapter.refresh(refreshCallback);
                    else
                        swipeRefresh.setRefreshing(false);
                }
            });
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Both spinner offsets are shifted down by the action bar height. For example, 0 px
            // and 64 px margins with a 168 px bar give 168 px and 232 px.
            final int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin)
                    + getActionBarSize();
            final int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin)
                    + getActionBarSize();
            swipeRefresh.setProgressViewOffset(false,
                    swipeStart, swipeEnd);
            swipeRefresh.setSwipeableChildren(android.R.id.list, R.id.empty);

        } catch (Exception ex) {
            // Any exception in this setup is logged, and every step after the failing one is
            // skipped.
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Builds the timeline adapter off the main thread and attaches it on the main thread. Any
     * failure leaves timelineAdapter unset, and the user then gets an error toast.
     */
    public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... args) {
            try {
                // The consumer key and secret come from the module metadata, so each module can
                // use its own credentials.
                TwitterAuthConfig authConfig = new TwitterAuthConfig(metadataModule.ConsumerKey, metadataModule.ConsumerSecret);

                TwitterConfig config = new TwitterConfig.Builder(appContext)
                        .logger(new DefaultLogger(Log.ERROR))
                        .twitterAuthConfig(authConfig)
                        .debug(false)
                        .build();
                // The SDK is initialised on every load, before any timeline is built, because the
                // builders below depend on it.
                Twitter.initialize(config);

                // Only the four type strings User, Search, Collection and List are handled,
                // compared case-sensitively. Any other value leaves timelineAdapter unchanged,
                // which on a first load means null and an error toast.
                if (metadataModule.TimelineType.equals("User")) {
                    UserTimeline userTimeline = new UserTimeline.Builder()
                            .screenName(metadataModule.TimelineTypeValue1)
                            .maxItemsPerRequest(200)
                            .build();

                    // Each branch picks the dark or light tweet style from the current theme. The
                    // timeline and callback are otherwise the same in both.
                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(callback)
                                .build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(callback)
                                .build();
                    }
                } else if (metadataModule.TimelineType.equals("Search")) {
                    SearchTimeline searchTimeline = new SearchTimeline.Builder()
                            .query(metadataModule.TimelineTypeValue1)
                            .build();

                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(callback)
                                .build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(callback)
                                .build();
                    }
                } else if (metadataModule.TimelineType.equals("Collection")) {
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()
                            .id(Long.parseLong(metadataModule.TimelineTypeValue1))
                            .build();

                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(callback)
                                .build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(callback)
                                .build();
                    }
                } else if (metadataModule.TimelineType.equals("List")) {
                    TwitterListTimeline listTimeline = new TwitterListTimeline.Builder()
                            .slugWithOwnerScreenName(metadataModule.TimelineTypeValue2, metadataModule.TimelineTypeValue1)
                            .build();

                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(listTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(callback)
                                .build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(listTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(callback)
                                .build();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // The result is carried in timelineAdapter rather than returned.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // The task can finish after the fragment has been detached, and then none of its
                // views or resources are touched.
                if (!isAdded()) {
                    return;
                }

                // A null adapter means loading failed or the timeline type was not recognised.
                if (timelineAdapter != null) {
                    listView.setAdapter(timelineAdapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }

                // The progress bar is hidden whether or not an adapter was attached.
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }
}
