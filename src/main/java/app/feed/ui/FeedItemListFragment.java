/*
 * Shows feed articles from the local database as a paged list or grid, with a leading null header
 * row and, unless ads are disabled, null placeholder rows spread through the articles. The
 * fragment arguments pick the display type and module. LoadItemsTask refills the module and feed
 * maps and fetches the first rows, reconfigureLayout builds the FeedItemAdapter and a
 * GridLayoutManager sized by screen width and module layout, and EndlessScrollListener appends
 * further 50-article pages through LoadMoreTask. Row actions (star, read, played, delete,
 * download, open channel) run as AsyncJob subclasses that write to the database in the background
 * and then redraw the row or reload the list, and all of them share the refreshRequests counter
 * that drives the swipe spinner. onResume and onPause pair up the refresh receiver, the
 * bottom-sheet callback and a one-second poll that keeps the download and playback states of
 * visible rows current.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.ksa.news_today.R;

import app.feed.core.ConfigurationHelper;
import app.feed.dialog.HostFragmentListener;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.dto.FeedGroup;
import app.feed.helper.AsyncJob;
import app.core.helper.IconTinter;
import app.feed.helper.ModuleTitles;
import app.feed.model.AppEnums;
import app.feed.net.parser.AtomParser;
import app.feed.net.parser.ParseResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;
import app.feed.provider.SearchSuggestionProvider;
import app.feed.receiver.ReceiverListener;
import app.feed.receiver.RefreshReceiver;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.feed.util.DisplayUtils;
import app.feed.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search submits and suggestions, swipe refresh, list scroll
 * gestures, host actions and layout selection, so the SearchView, the SwipeRefreshLayout, the
 * ObservableRecyclerView and LayoutSelectorFragment all call back into this one instance and share
 * its fields.
 */
public class FeedItemListFragment extends Fragment
        implements ReceiverListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, HostFragmentListener,
        LayoutSelectorFragment.OnLayoutSelectedListener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Bundle keys under which onSaveInstanceState stores pauseOnScroll and pauseOnFling.
     * onActivityCreated reads each one back only when its key is present, so without saved state
     * the field defaults stay in force.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Scroll state of the layout manager, captured in onPause, in onSaveInstanceState, from the
     * saved bundle in onViewStateRestored, and before a rotation rebuild. reconfigureLayout hands
     * it to the next GridLayoutManager it creates and then sets it to null, so each captured state
     * is applied at most once.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public Module module;
    /**
     * Id of the first completely visible article, recorded in onConfigurationChanged.
     * scrollToLastItem searches the adapter for it and clears it in its finally block whether or
     * not a row matched; onCreate starts it at null.
     */
    public Long lastFeedItemId;
    /**
     * Set from the DisplayType argument in onActivityCreated. LoadItemsTask, LoadMoreTask and
     * DeleteAllTask switch on it to choose the query that fills the list, and Preview also turns
     * off syncing on pull-to-refresh and hides most menu entries.
     */
    public AppEnums.DisplayTypeEnum displayType;
    /**
     * Search text from the SearchTerm argument. The Search queries use it, and updateTitle shows
     * it as the toolbar title ahead of any preview or module title.
     */
    public String searchTerm;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    public EndlessScrollListener scrollListener;
    /**
     * Number of rows the first query asks for: 50, or the current adapter size when that is above
     * 50, so a full reload keeps everything already scrolled in. LoadMoreTask adds it to its
     * offset, so appended pages start after those rows.
     */
    public long pageSize;

    // Preview
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    /**
     * loadTask and reloadTask hold the job that is running, so loadItems and reloadItems do not
     * start a second one while it is unfinished; each job sets its field back to null when it
     * completes normally.
     */
    public ReloadItemsTask reloadTask;
    public ApplicationContext appContext;
    public SearchView searchView;
    /**
     * Rebuilt by reconfigureLayout whenever updateData is set; showSortDialog sets it to null so
     * the next load creates a new one. Its item list holds FeedItem rows plus the null header row
     * and null placeholder rows.
     */
    public FeedItemAdapter adapter;
    public TextView emptyView;
    public RefreshReceiver refreshReceiver;
    public ObservableRecyclerView recyclerView;
    public LoadItemsTask loadTask;
    public FeedListCallback callback;
    /**
     * Feed and module maps keyed by id, refilled by LoadItemsTask before each query and handed to
     * every new adapter. feedsById is also published as the shared feed cache map, which
     * OpenChannelTask and the preview load read.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * Card width in pixels, computed in onCreate from 150 dp on tablets and 130 dp otherwise.
     */
    public int cardWidth;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Host activity, cast in onCreate; it provides the toolbar, bottom bar, ad view and module
     * navigation, so a host of another type makes that cast throw.
     */
    public MainActivity mainActivity;

    /**
     * Gutter [px value] for grid view.
     */
    public int gutter;
    /**
     * Small gutter in pixels, 2 dp, set in onCreate.
     */
    public int smallGutter;

    /**
     * Used only by onRefresh to switch the swipe spinner off one second after a pull; it is
     * separate from uiHandler, so onPause clearing uiHandler does not cancel it.
     */
    public final Handler handler = new Handler();
    /**
     * Id of the module shown, from the ModuleId argument. It stays null when the argument is
     * absent, as for the All view and a search started from it, and the load jobs then set module
     * to null as well.
     */
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    /**
     * Carried across recreation through onSaveInstanceState and onActivityCreated, with these
     * defaults when no saved value exists.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    // pending refresh requests
    public int refreshRequests = 0;

    // loaded item counter
    public int loadedCount = 0;

    /**
     * -1 until onActivityCreated records the current orientation. onConfigurationChanged and
     * onResume compare against it to detect a rotation and rebuild the layout manager with the new
     * column count.
     */
    public int orientation = -1;
    /**
     * Last page-append job. The onLoadMore of setupScrollListener starts a new one only when this
     * is null, pending or finished, so appends never overlap.
     */
    public LoadMoreTask loadMoreTask = null;
    public boolean hideTabStrip = true;
    /**
     * Pages appended since the last full load. LoadItemsTask resets it to 0 and LoadMoreTask
     * increments it before querying; openFeedItems also passes it to the host together with
     * endReached.
     */
    public int pageIndex = 0;
    /**
     * Set once an appended page comes back empty or with fewer than 50 rows, after which
     * LoadMoreTask stops querying. onCreate and every LoadItemsTask reset it to false.
     */
    public boolean endReached = true;
    /**
     * True from onPause until the next onResume, which then runs reloadItems to pick up changes
     * made while the list was not showing, and clears it. onActivityCreated also clears it.
     */
    public boolean paused = false;

    /**
     * Handler for the one-second visible-row poll only. onPause removes every callback and message
     * on it, which ends the poll until onResume posts it again.
     */
    public Handler uiHandler = new Handler();
    /**
     * Kept as one field so onResume and updateVisibleItemStates post the same runnable each time,
     * and removing the callbacks of uiHandler stops it.
     */
    public final Runnable visibleUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };

    /**
     * Reloads the list whenever the activity's bottom sheet becomes hidden or collapsed; loadItems
     * ignores the call while an earlier load is still running. onResume adds this callback and
     * onPause removes it.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * The package-level accessors below are used by the inner job classes and anonymous listeners;
     * each setter returns the value it stores.
     */
    MultiSwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    Module getModule() {
        return module;
    }

    /**
     * Returns the adapter row at an adapter position. The header and placeholder rows are null, so
     * every caller checks the result for null before using it.
     */
    public final FeedItem getFeedItemAtPosition(int position) {
        return adapter.getItem(position);
    }

    Module setModule(Module value) {
        module = value;
        return value;
    }

    long getPageSize() {
        return pageSize;
    }

    long setPageSize(long value) {
        pageSize = value;
        return value;
    }

    String getPreviewLink() {
        return previewLink;
    }

    String getPreviewTitle() {
        return previewTitle;
    }

    /**
     * Ids of all downloads the tracker knows, used to restrict the queries of the Download
     * display.
     */
    List<Long> getDownloadIds() {
        return collectDownloadIds();
    }

    int setLoadedCount(int value) {
        loadedCount = value;
        return value;
    }

    /**
     * Forwards to insertAdPlaceholders; the background load jobs call it after fetching their
     * rows.
     */
    void insertPlaceholders(List<FeedItem> items, boolean isUpdate, boolean isLoadMore) {
        insertAdPlaceholders(items, isUpdate, isLoadMore);
    }

    FeedItemAdapter getAdapter() {
        return adapter;
    }

    EndlessScrollListener getScrollListener() {
        return scrollListener;
    }

    public LoadItemsTask setLoadTask(LoadItemsTask value) {
        loadTask = value;
        return value;
    }

    public LoadMoreTask getLoadMoreTask() {
        return loadMoreTask;
    }

    public LoadMoreTask setLoadMoreTask(LoadMoreTask value) {
        loadMoreTask = value;
        return value;
    }

    int getRefreshRequests() {
        return refreshRequests;
    }

    ReloadItemsTask setReloadTask(ReloadItemsTask value) {
        reloadTask = value;
        return value;
    }

    MainActivity getMainActivity() {
        return mainActivity;
    }

    ObservableRecyclerView getRecyclerView() {
        return recyclerView;
    }

    TextView getEmptyView() {
        return emptyView;
    }

    /**
     * Turns the spinner off only when it is currently showing.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A tap opens the article view at that adapter position; only the position is passed on.
     */
    private void onItemClickInternal(RecyclerView recyclerView, int position, View v) {
        openFeedItems(position);
    }

    /**
     * A long press opens the bottom-sheet menu for the row; returning true reports the long press
     * as handled.
     */
    private boolean onItemLongClickInternal(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Sets start-aligned, locale-directed text and the localized hint on the toolbar SearchView.
     * When the SearchManager service is available, the hosting activity's searchable configuration
     * is attached, which supplies the suggestion source; the fragment then registers itself as
     * query, close and suggestion listener.
     */
    public final void configureSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(this.getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Counts one more pending job in refreshRequests and shows the spinner 500 ms later only if
     * the count is still positive. endRefresh zeroes the count, so a job that finishes within 500
     * ms never shows it: a star toggle done after 200 ms leaves the delayed check reading 0.
     */
    public final void showRefreshDelayed() {
        refreshRequests++;

        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getRefreshRequests() > 0) {
                    getSwipeRefresh().setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Single-choice dialog with the stored sort order preselected. A choice stores the new order,
     * drops the adapter and detaches it from the RecyclerView, so the load started next builds a
     * new adapter through reconfigureLayout instead of only swapping the items.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] array = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(array, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selected) {
                            appContext.preferences.setSortOrder(selected);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            loadItems();
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Asks the sync manager to sync only this module, passing true as its second argument.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each of the three toggle entry points starts a fresh job bound to an adapter position; the
     * job resolves the row on the UI thread before any database write. A failure to start is only
     * logged.
     */
    public final void togglePlayedAsync(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleReadAsync(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleStarAsync(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Removes the receiver that registerRefreshReceiver created in onResume; onPause calls it, so
     * the two stay paired over the fragment's visible life.
     */
    public final void unregisterRefreshReceiver() {
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Warning dialog whose confirm button starts UnsubscribeTask and then closes; the cancel
     * button, or a tap outside, only closes it.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Polled once a second from onResume to onPause while the view exists. For each visible row
     * it copies download state and progress from the tracker, and redraws only the rows whose
     * download, playing flag or play state differ. Null rows (header, placeholders) and rows
     * with null or negative ids are skipped. The repost comes after the try, so polling continues
     * after an exception.
     */
    public final void updateVisibleItemStates() {
        try {
            // Throws when no download manager singleton exists; the catch below logs it and the
            // poll still reposts.
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                // Nothing is laid out yet; polling goes on until it is.
                uiHandler.postDelayed(visibleUpdateRunnable, 1000);
                return;
            }

            // Only the rows on screen are checked, so each tick costs no more than the number of
            // visible rows.
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            FeedItem feedItem;
            Download download;
            for (int i = firstVisible; i <= lastVisible; i += 1) {
                feedItem = adapter.getItem(i);
                if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0) {
                    continue;
                }
                // Only rows with an enclosure carry download state, and only while the tracker
                // exists.
                if (feedItem.getEnclosureLink() != null) {
                    if (exoDownloadTracker != null) {
                        download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
                        if (download != null) {
                            // State and percentage are both compared, so a row redraws when either
                            // moves, for example a download still in progress going from 41 to 42
                            // percent.
                            if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, feedItem);
                                ErrorLogger.logDebug("mAdapter: " + i);
                            }
                        } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            // When the tracker has no download for the URL, the row is set to -1
                            // and redrawn once; rows already at -1 or -2 are left unchanged and
                            // not redrawn again.
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.logDebug("mAdapter: " + i);
                        }
                    }
                }

                // The row's isPlaying flag disagrees with the app's current playing id, either
                // because this row has just started playing or has just stopped; the redraw lets
                // the adapter bind the new state.
                if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.logDebug("mAdapter: " + i);
                }

                // The same row is still the playing one, but its stored play state differs from
                // the app's current play state, so it is redrawn.
                if (feedItem.isPlaying == true && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    if (feedItem.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Reposted on uiHandler, which onPause clears, so polling stops while paused.
        if (getView() != null) {
            uiHandler.postDelayed(visibleUpdateRunnable, 1000);
        }
    }

    /**
     * Installs a fresh EndlessScrollListener bound to the current GridLayoutManager. onLoadMore
     * starts a LoadMoreTask only when there is none, or the last one is PENDING or FINISHED, so
     * page loads do not overlap. When an existing listener is replaced (a layout change or a
     * rotation), pageSize is reset to the count of articles shown if that is above 50, and to 50
     * otherwise, and pageIndex to 0, so the next page starts at the first article not yet shown.
     */
    public final void setupScrollListener() {
        // Nothing is rebuilt until a layout manager exists, because the listener is bound to it.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                // The first listener leaves pageIndex and pageSize as they are.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Appends the next page when the end of the list is reached
                        if (getLoadMoreTask() == null || getLoadMoreTask().getStatus() == AsyncJob.Status.PENDING || getLoadMoreTask().getStatus() == AsyncJob.Status.FINISHED) {
                            setLoadMoreTask(new LoadMoreTask());
                            getLoadMoreTask().execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Appends the next page when the end of the list is reached
                        if (getLoadMoreTask() == null || getLoadMoreTask().getStatus() == AsyncJob.Status.PENDING || getLoadMoreTask().getStatus() == AsyncJob.Status.FINISHED) {
                            setLoadMoreTask(new LoadMoreTask());
                            getLoadMoreTask().execute();
                        }
                    }
                };
                // The header and the ad placeholders are null rows. Only articles count, and
                // paging starts over from them.
                int shown = 0;
                if (adapter != null) {
                    for (FeedItem item : adapter.getItems()) {
                        if (item != null) shown++;
                    }
                }
                pageIndex = 0;
                if (shown > 50) {
                    pageSize = shown;
                } else {
                    pageSize = 50;
                }
            }
        }

        // Removing all scroll listeners first keeps an older EndlessScrollListener from also
        // firing onLoadMore next to the new one.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0 until the count reaches zero, because the remaining decorations move
     * down after each removal.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Rebuilds the adapter (when updateData is set) and the grid layout for the module's layout.
     */
    public final void reconfigureLayout(boolean updateData, List<FeedItem> items,
                                        boolean rememberScroll, boolean updateSpanCount) {
        // Screen width in dp is pixels divided by density; for example 1080 px at density 2.75
        // gives about 393 dp.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // Base column count: 1, or 2 once the width reaches 640 + 2 × gutter + 20 dp. With gutter
        // 0 that threshold is 660 dp, so a 393 dp phone gets 1 column and an 800 dp tablet gets 2.
        int nColumns = 1;
        android.app.Activity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + gutter * 2 + 20) {
                nColumns = 2;
            }
            if (dpWidth >= 960 + gutter * 2 + 20) {
                nColumns = 2;
            }
        }

        if (module != null) {
            // An empty layout is replaced by the default layout from preferences and stored on the
            // module, so later calls and insertAdPlaceholders see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid layouts use three cells per base column, or two for TILE, so a phone grid has 3
            // cells per row and a wide screen 6. The adapter receives columns + 1 as its last
            // argument, and GRID_COMPACT and TILE each get their own row layout.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int columns = nColumns * 3;
                int layout_id = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout_id = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    columns = nColumns * 2;
                    layout_id = R.layout.feeditem_tile_item_classic_simple;
                }

                // re-configure adapter
                if (updateData) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout_id, -1,
                            DisplayUtils.dpToPx(appContext, 6.0f), true, false,
                            module.getLayout(), mainActivity.getAdProvider(), columns + 1);
                    // With stable ids off, the RecyclerView matches rows by position when the
                    // adapter reports changes.
                    adapter.setHasStableIds(false);
                }

                // A new layout manager is built only when none is attached or updateSpanCount is
                // set; otherwise the attached one keeps its span count. Callers that change the
                // column count either set the layout manager to null first or pass
                // updateSpanCount.
                if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                    final int spanSize = columns;

                    GridLayoutManager layoutManager = new GridLayoutManager(
                            appContext, spanSize);

                    // these view types take the full row
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // The lookup reads the adapter field on every call, so it keeps
                            // working after the adapter is replaced; with no adapter every row
                            // counts as one cell.
                            if (adapter == null)
                                return 1;
                            switch (getAdapter().getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_MEDIA:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Restores the saved scroll position on the new manager before it is attached,
                    // then clears listState so no later manager reuses it.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    // Runs after setLayoutManager, because the new scroll listener binds to the
                    // manager that is now attached.
                    setupScrollListener();

                    clearItemDecorations();

                    getRefreshOffset();
                    // Row tap and long-press handlers are attached again with each new layout
                    // manager.
                    setupItemClickListeners();

                    if (rememberScroll) {
                        // Scrolls spanSize positions before the remembered article, which in a
                        // grid lands in the row above it.
                        scrollToLastItem(spanSize);
                    }
                }

            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                // re-configure adapter
                if (updateData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ?
                                    R.layout.feeditem_list_item_classic_rich_ex
                                    : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DisplayUtils.dpToPx(appContext, 4.0f), false, true,
                            module.getLayout(), mainActivity.getAdProvider(),
                            nColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                    final int spanSize = nColumns;

                    GridLayoutManager layoutManager = new GridLayoutManager(
                            appContext, spanSize);

                    // these view types take the full row
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (getAdapter().getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_MEDIA:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemClickListeners();

                    if (rememberScroll) {
                        // Lists scroll straight to the remembered article, with no offset.
                        scrollToLastItem(0);
                    }
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout_id = R.layout.feeditem_list_item_classic_mg_card_light;
                int layout_id_video = R.layout.feeditem_list_item_classic_mg_card_light;

                if (module.getLayout().contains("FLAT")) {
                    layout_id = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layout_id_video = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        nColumns = nColumns * 2;
                        layout_id = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout_id_video = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        nColumns = nColumns * 3;
                        layout_id = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout_id_video = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        nColumns = nColumns * 2;
                        layout_id = R.layout.feeditem_list_item_classic_mg_card_light;
                        layout_id_video = R.layout.feeditem_list_item_classic_mg_card_light;
                    }

                    if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        nColumns = nColumns * 3;
                        layout_id = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layout_id_video = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                // re-configure adapter
                if (updateData) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout_id, layout_id_video,
                            DisplayUtils.dpToPx(appContext, 4.0f), false, false,
                            module.getLayout(), mainActivity.getAdProvider(), nColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                    final int spanSize = nColumns;

                    GridLayoutManager layoutManager = new GridLayoutManager(
                            appContext, spanSize);

                    // these view types take the full row
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (getAdapter().getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_MEDIA:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemClickListeners();

                    if (rememberScroll) {
                        // Card layouts scroll to one position before the remembered article.
                        scrollToLastItem(1);
                    }
                }

            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // re-configure adapter
                if (updateData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DisplayUtils.dpToPx(appContext, 4.0f), false, false,
                            module.getLayout(), mainActivity.getAdProvider(), nColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                    final int spanSize = nColumns;

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanSize);

                    // these view types take the full row
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (getAdapter().getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_MEDIA:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getRefreshOffset();

                    setupItemClickListeners();

                    if (rememberScroll) {
                        scrollToLastItem(1);
                    }
                }
            } else {
                // Any other layout name falls back to the classic card rows, one cell per base
                // column.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // re-configure adapter
                if (updateData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice,
                            R.layout.feeditem_list_item_classic_nice_3thumb,
                            DisplayUtils.dpToPx(appContext, 4.0f), false, true,
                            module != null ? module.getLayout() : "LIST", mainActivity.getAdProvider(), nColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                    final int spanSize = nColumns;

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanSize);

                    // these view types take the full row
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (getAdapter().getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_MEDIA:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getRefreshOffset();

                    setupItemClickListeners();

                    if (rememberScroll) {
                        scrollToLastItem(1);
                    }
                }
            }
        } else {
            // No module, as in the All view and in search or download lists without a module id:
            // classic card rows, with "LIST" passed as the layout name.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // re-configure adapter
            if (updateData) {
                adapter = new FeedItemAdapter(appContext, items, module,
                        feedsById, modulesById, R.layout.feeditem_list_item_classic_nice,
                        R.layout.feeditem_list_item_classic_nice_3thumb,
                        DisplayUtils.dpToPx(appContext, 4.0f), false, true,
                        module != null ? module.getLayout() : "LIST", mainActivity.getAdProvider(), nColumns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || updateSpanCount) {
                final int spanSize = nColumns;

                GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanSize);

                // these view types take the full row
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null)
                            return 1;
                        switch (getAdapter().getItemViewType(position)) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_PLACEHOLDER:
                            case FeedItemAdapter.TYPE_MEDIA:
                                return spanSize;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(layoutManager);

                setupScrollListener();

                clearItemDecorations();

                getRefreshOffset();

                setupItemClickListeners();

                if (rememberScroll) {
                    scrollToLastItem(1);
                }
            }
        }
    }

    /**
     * readonly is passed on as readOnly. true deletes only read items, which is how the
     * delete-all-read menu entry uses it.
     */
    public void confirmDeleteAll(boolean readonly) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // A null list makes DeleteAllTask gather the display's articles itself, and
                    // showUndo true offers the undo snackbar when it is done.
                    new DeleteAllTask(null, true, readonly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Marks the row deleted in memory before the job starts, so a second request for the same row
     * does nothing; null rows are ignored. The job runs with undo offered.
     */
    public void deleteItemAt(int position) {
        FeedItem item = this.getFeedItemAtPosition(position);
        if (item == null) {
            return;
        }
        if (item.getIsDeleted() == false) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the row's media URL. The feed item id
     * becomes the download id, which collectDownloadIds later parses back into a Long for the
     * Download display; a six-second snackbar confirms the start and the ad view is refreshed.
     */
    public void downloadMediaAt(int position) {
        FeedItem item = this.getFeedItemAtPosition(position);
        if (item == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            exoDownloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackBar);
            snackBar.show();
            mainActivity.refreshAdView();
        }
    }

    /**
     * Vertical offset in pixels for the swipe spinner below the bars: 48 dp in landscape or 56 dp
     * in portrait, plus 46 dp when the fragment sits inside a parent fragment. A portrait list
     * inside a parent fragment thus gets 102 dp.
     */
    public int getRefreshOffset() {
        int refreshOffset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                refreshOffset = DisplayUtils.dpToPx(appContext, 46 + 48);
            } else {
                refreshOffset = DisplayUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                refreshOffset = DisplayUtils.dpToPx(appContext, 56 + 46);
            } else {
                refreshOffset = DisplayUtils.dpToPx(appContext, 56);
            }
        }
        return refreshOffset;
    }

    /**
     * Walks every download the tracker holds and parses each request id as a Long; a request id
     * that is not a decimal number makes Long.valueOf throw NumberFormatException out of the
     * method.
     */
    public final List<Long> collectDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * Search submit. Saves the query to the recent suggestions, then builds a new
     * FeedItemListFragment in Search mode for the same module and places it in main_content_frame.
     * From the All view moduleId is null, and the argument is left out.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The suggestion authority is the package name plus ".suggestion.provider"; it and the
        // mode have to match the declared suggestion provider for saved queries to show up later.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchSuggestionProvider.MODE
        );
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        FeedItemListFragment fragment = new FeedItemListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        // The search list always hides the tab strip.
        args.putBoolean("HideTabStrip", true);

        fragment.setArguments(args);

        // A retained instance keeps its adapter across configuration changes, which
        // onActivityCreated relies on to reuse it instead of reloading.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replaces whatever fills main_content_frame and puts the step on the back stack, so Back
        // returns to this list; the commit allows state loss, so a submit after the state is saved
        // does not throw.
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commitAllowingStateLoss();

        // Collapses the expanded search view so the action bar returns to its normal state.
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onHostAction() {
        // Host actions are passed straight on to the activity.
        mainActivity.onFragmentAction();
    }

    public final String getSuggestionText(int position) {
        // Reads the first text column of the suggestion cursor row at that position.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void openChannelAsync(int position) {
        new OpenChannelTask(position).execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Put the clicked suggestion into the search view and submit it.
        searchView.setQuery(getSuggestionText(position), true);
        // Returning true tells the SearchView the click is handled here.
        return true;
    }

    public final void endRefresh() {
        // Zeroing refreshRequests makes any delayed show still pending do nothing; the delayed
        // stop then switches off a spinner that is already showing, 500 ms later, matching the
        // delay used by showRefreshDelayed.
        refreshRequests = 0;

        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
            }
        }, 500);
    }

    @Override
    public void onRefresh() {
        // The spinner goes off one second after the pull, whatever the sync does; the list reloads
        // from the database at once.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh().setRefreshing(false);
            }
        }, 1000);

        loadItems();
        // Outside Preview, a Feed module syncs only itself; any other list starts a full sync when
        // no sync is running and otherwise only shows the toast.
        if (displayType != AppEnums.DisplayTypeEnum.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getRunningSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            // The app bar and tab views belong to the activity layout, so they are looked up
            // there, while the list views come from this fragment's own view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);

            // set scroll callback
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Shares the application-wide view pool, so row views can be reused across list
            // fragments that use it.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Any of these children can start the pull gesture, including the empty view shown
            // when there are no articles.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();
            // Without a DisplayType argument the fragment shows all items. Feed maps to Module,
            // and an unknown value leaves displayType unset. moduleId is read for every typed
            // display, and stays null, as in the All view, when the key is absent.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String type = arguments.getString("DisplayType");
                moduleId = arguments.containsKey("ModuleId") ? arguments.getLong("ModuleId") : null;
                if (type.equals("Module")) {
                    displayType = AppEnums.DisplayTypeEnum.Module;
                } else if (type.equals("Search")) {
                    displayType = AppEnums.DisplayTypeEnum.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = AppEnums.DisplayTypeEnum.FeedQuery;
                } else if (type.equals("Feed")) {
                    displayType = AppEnums.DisplayTypeEnum.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = AppEnums.DisplayTypeEnum.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = AppEnums.DisplayTypeEnum.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = AppEnums.DisplayTypeEnum.Download;
                } else if (type.equals("Media")) {
                    displayType = AppEnums.DisplayTypeEnum.Media;
                }
            } else {
                displayType = AppEnums.DisplayTypeEnum.All;
            }

            // The tab strip is hidden unless the caller passes HideTabStrip false; hiding it sets
            // the activity's top bar to GONE.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTopBarVisibility(View.GONE);
            }

            // The toolbar reset is skipped when the fragment is nested in a ForumHostFragment.
            if (!(getParentFragment() instanceof ForumHostFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Recorded so onResume and onConfigurationChanged can detect a rotation.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance still has its adapter, so only the layout is reapplied. Empty
            // here means the header row alone.
            if (adapter == null) {
                loadItems();
            } else {
                reconfigureLayout(false, null, false, false);

                if (adapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared so the onResume that follows does not start a reload right after the first
            // load.
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity has to implement FeedListCallback; otherwise a ClassCastException
            // naming the context is thrown and the attach fails.
            this.callback = (FeedListCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FeedListCallback");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // ConfigurationHelper is applied to the activity for the new configuration before the
            // list is touched.
            ConfigurationHelper.update(getActivity());
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // Remembers the first completely visible article; when that row is a header or
                // placeholder the previous value is kept.
                int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                FeedItem firstFeedItem = adapter.getItem(firstItem);
                if (firstFeedItem != null) {
                    lastFeedItemId = firstFeedItem.getFeedItemId();
                }
            }

            // On rotation the scroll state is saved and the layout manager dropped, so the
            // reconfigureLayout call below builds a new one with the span count for the new width.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // Placeholder spacing depends on the width, so the placeholders are redone: with
                // isUpdate every null row is removed, the header included, and the header is added
                // back at index 0. With ads disabled nothing is removed, so the existing header
                // stays.
                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    insertAdPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }
            // Keeps the adapter and builds a layout manager only when none is attached, which is
            // the case after a rotation.
            reconfigureLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position comes from AdapterContextMenuInfo and is used unchanged as an adapter
        // position; handled entries return true, and any other entry or a failure falls back to
        // the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toAdapterPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application and activity are cast to the app's own types; the rest of the fragment works
        // through these two fields.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Fresh paging state: no pages appended, end not reached, no remembered article.
        pageIndex = 0;
        endReached = false;
        lastFeedItemId = null;

        // always handle menu
        setHasOptionsMenu(true);

        // Preferences are loaded before the sort order, read filter and default layout are read
        // from them.
        appContext.preferences.load();

        cardWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
                appContext.getResources().getDisplayMetrics());
        // gutter is 0 and smallGutter 2 dp, both stored in pixels.
        gutter = DisplayUtils.dpToPx(appContext, 0.0f);
        smallGutter = DisplayUtils.dpToPx(appContext, 2.0f);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toAdapterPosition(info.position);

            FeedItem feedItem = getFeedItemAtPosition(position);
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // Delete is offered only when the feed's metadata allows it, or when the feed has no
            // metadata entry at all.
            MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem delete = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                delete.setVisible(metadataFeed.IsAllowDelete);
            } else {
                delete.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 shows the search menu item; mode 2 uses the app bar search field that
            // onResume sets up instead.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            // configureSearchView needs searchView, so it runs only after the action view has been
            // fetched.
            configureSearchView();

            // The icon tint follows the contrast colour of the action bar background: white when
            // that colour is white, grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager adds the returned view to its container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaches the adapter from the RecyclerView when the fragment is destroyed.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Asks the application to release memory before the superclass handles the call.
        appContext.releaseMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                // Delete all passes false, so read and unread articles both go, while
                // DeleteAllTask still keeps starred articles and those of protected feeds.
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_hide_read:
                // Hide and show read store the filter first and then reload, so the new filter
                // applies to the query.
                appContext.preferences.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_layout:
                showLayoutSelector();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                // The search entry hands the request to the activity's onSearchRequested.
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }

        // The superclass result is returned for handled entries too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // The adapter is told the fragment is no longer resumed.
            adapter.setResumed(false);
        }
        unregisterRefreshReceiver();

        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The scroll state is saved so the next layout manager built by reconfigureLayout can
            // restore it.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // paused makes the next onResume refresh the rows already shown.
        paused = true;
        // Clearing uiHandler ends the one-second poll, and the bottom-sheet callback is removed so
        // a sheet hidden meanwhile no longer reloads this list.
        uiHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)))
                .removeBottomSheetCallback(sheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        // Preview hides every entry except the layout one, which keeps the visibility the menu
        // resource gives it.
        if (displayType == AppEnums.DisplayTypeEnum.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);

            // Exactly one of show read and hide read is visible: the one that flips the current
            // preference.
            if (appContext.preferences.isHideRead() == true) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            // App metadata can take away the read filter, the delete entries and the layout switch
            // regardless of the other rules.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            // Unsubscribe is hidden in both branches; the layout selector needs a module id.
            unsubscribe.setVisible(false);
            layout.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this the activity's current fragment.
        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setResumed(true);
        }

        // While read articles are hidden, each resume shows a reminder toast.
        if (appContext.preferences.isHideRead() == true) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        // The app bar is expanded and the toolbar shown again on return, so the list starts with
        // its bars in view.
        appBarLayout.setExpanded(true);

        if (!mainActivity.isToolbarShown()) {
            mainActivity.showToolbar(null);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field is hidden inside a HomeTabFragment and for Preview; elsewhere a
        // tap on it expands the search action view, and it is shown only in search mode 2.
        if (getParentFragment() instanceof HomeTabFragment || displayType == AppEnums.DisplayTypeEnum.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.uiSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        // A new receiver is registered on every resume and removed again in onPause.
        registerRefreshReceiver();

        appContext.viewState.setCurrent(AppEnums.ViewTypeEnum.FeedArticleView);

        // A rotation that happened while the list was not showing rebuilds the layout with the
        // saved scroll state and records the new orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            reconfigureLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause, rows already shown are refreshed in place rather than loaded again.
        if (paused) {
            reloadItems();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)))
                .addBottomSheetCallback(sheetCallback);

        // Starts the one-second visible-row poll; updateVisibleItemStates reposts it for as long
        // as the view exists.
        uiHandler.postDelayed(visibleUpdateRunnable, 1000);

        // Spinner start and end positions are the resource margins plus getRefreshOffset; with a
        // margin of 0 in an unnested portrait list, both sit 56 dp down.
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int refreshOffset = getRefreshOffset();
        start = start + refreshOffset;
        end = end + refreshOffset;
        swipeRefresh.setProgressViewOffset(false, start, end);
        // The ad view is refreshed unless ads are disabled.
        if (!appContext.adsDisabled) {
            mainActivity.refreshAdView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the pause flags and, when a layout manager exists, its state under
        // LIST_STATE_KEY; onViewStateRestored reads that key back.
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // When a gesture ends scrolling up, the bottom bar and mini player are hidden if the bar
        // is visible; when it ends scrolling down, both are shown if it is hidden. Other scroll
        // states change nothing.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                appContext.barController.hide();
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (mainActivity.isBottomBarVisible() == false) {
                appContext.barController.show();
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Picks up the saved list state so the next layout manager built by reconfigureLayout
        // restores the scroll position.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button runs the job; the negative button only closes the
                    // dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            // With confirmation turned off in preferences, the job starts straight away.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener);
                builder.show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Stores the chosen layout on the module, then rebuilds both adapter and layout manager,
        // since row layouts and column counts differ between layouts.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();

        // Placeholder spacing depends on the layout, so placeholders are redone as in
        // onConfigurationChanged; with ads disabled the existing header row stays where it is.
        if (!appContext.adsDisabled) {
            insertAdPlaceholders(items, true, false);
            items.add(0, null);
        }

        // Adapter and layout manager are detached first, so reconfigureLayout builds a new manager
        // and the new adapter is attached below.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        reconfigureLayout(true, items, false, true);

        // The header row alone means no articles.
        if (adapter.getItemCount() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search through the adapter for lastFeedItemId, scrolling to that index minus
     * spanSize. The loop does not stop at a match, so the last matching row decides; in a 3-cell
     * grid an article at index 20 scrolls to 17, a position in the row above.
     */
    public final void scrollToLastItem(int spanSize) {
        try {
            if (lastFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(lastFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - spanSize);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            // Cleared in every case, so a remembered article is used at most once.
            lastFeedItemId = null;
        }
    }

    @Override
    public void onReceived(Intent intent) {
        try {
            // Broadcasts of the refresh action reload the list only while the fragment is visible.
            if (isVisible()) {
                loadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void openFeedItems(int position) {
        // Hands the whole adapter list, null rows included, and the tapped adapter position to the
        // host, together with the module, query and paging state of this list.
        callback.openFeedItems(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Bottom-sheet menu for a row, where hiddenIds collects the menu ids to leave out. No menu
     * appears for Preview, without a module, for a missing row, or when the row has an enclosure
     * but no download manager exists.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        if (displayType == AppEnums.DisplayTypeEnum.Preview) {
            return;
        }

        int internalPosition = toAdapterPosition(position);
        final FeedItem feedItem = getFeedItemAtPosition(internalPosition);
        if (feedItem == null) {
            return;
        }

        // Metadata for the row's feed; null when the feed has no metadata entry.
        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int theme;

        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }

        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), theme);

        final MenuSheetView bottomMenu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST,
                null,
                new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The sheet closes before the chosen action runs. Row actions go through
                        // the position, while the download entries act on the feedItem captured
                        // above and then redraw it.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStarAsync(position);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleReadAsync(position);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openChannelAsync(position);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayedAsync(position);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItemAt(position);
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            downloadMediaAt(position);
                        } else if (item.getItemId() == R.id.menu_delete) {
                            appContext.mediaManager.deleteDownload(feedItem);
                            getAdapter().refreshItem(feedItem);
                        } else if (item.getItemId() == R.id.menu_resume) {
                            appContext.mediaManager.resumeDownload(feedItem);
                            getAdapter().refreshItem(feedItem);
                        } else if (item.getItemId() == R.id.menu_pause) {
                            appContext.mediaManager.pauseDownload(feedItem);
                            getAdapter().refreshItem(feedItem);
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        // ids of the menu entries to leave out
        List<Integer> hiddenIds = new ArrayList<Integer>();

        if (metadataFeed != null) {
            // A feed with metadata loses Delete when either its metadata or the global setting
            // forbids deletion; a feed without metadata keeps the entry.
            if (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                hiddenIds.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go to channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        // For media rows the tracker decides. No download hides resume, pause and delete; an
        // existing download hides download, plus resume while downloading, pause while failed,
        // stopped or queued, and both when completed.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hiddenIds.add(R.id.menu_resume);
                hiddenIds.add(R.id.menu_pause);
                hiddenIds.add(R.id.menu_delete);
            } else {
                hiddenIds.add(R.id.menu_media_download);

                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenIds.add(R.id.menu_resume);
                    hiddenIds.add(R.id.menu_pause);
                }
            }
        } else {
            // Rows without an enclosure lose every media entry and the played toggle.
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
            hiddenIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download stays only for a media row that has no download yet.
        boolean isDownloaded = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            isDownloaded = download != null;
        }

        if (isDownloaded) {
            hiddenIds.add(R.id.menu_download);
        }

        // When podcast downloads are not allowed, every download entry goes, whatever the state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
        }

        bottomMenu.inflateMenu(R.menu.feeditem_context_menu, hiddenIds);

        if (appContext.themeManager.isDarkTheme()) {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // On show, the sheet opens fully expanded and is set to skip the collapsed state.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) shownDialog;

                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(bottomMenu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void showLayoutSelector() {
        // Opens the layout picker with this module and this fragment as listener; the choice
        // arrives in onLayoutSelected, and the dismiss listener does nothing.
        LayoutSelectorFragment settings = LayoutSelectorFragment.newInstance();
        settings.moduleId = moduleId;
        settings.module = module;
        settings.listener = this;
        settings.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        settings.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Inserts null rows (placeholders) into the item list at regular intervals.
     */
    public final void insertAdPlaceholders(List<FeedItem> items, boolean isUpdate, boolean isLoadMore) {
        // With isUpdate every null row is removed first, the header row included, so callers add
        // the header back afterwards.
        if (isUpdate) {
            for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
                if (it.next() == null) it.remove();
            }
        }

        // number of items between two placeholders
        int placeholderSpacing = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // The base column rule matches reconfigureLayout, and nView starts equal to it.
        int nColumns = 1;
        int nView = 1;

        android.app.Activity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + gutter * 2 + 20) {
                nColumns = 2;
                nView = 2;
            }
            if (dpWidth >= 960 + gutter * 2 + 20) {
                nColumns = 2;
                nView = 2;
            }
        }

        // Without a module, and for the list and plain card layouts, placeholderSpacing stays 10
        // and nView equals the base column count.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid rows hold nColumns * 3 items and a placeholder follows every five rows: one
            // column gives nView 3 and placeholderSpacing 15, two columns give 6 and 30. TILE uses
            // two per base column, so one column gives nView 2 and placeholderSpacing 10.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                nView = nColumns * 3;
                placeholderSpacing = nView * 5;

                if (module.getLayout().equals("TILE")) {
                    nColumns = nColumns * 2;
                    placeholderSpacing = nColumns * 5;
                    nView = nColumns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine cards: X2 and X3 set placeholderSpacing to five rows of their cells, 10
                // or 15 with one base column, while plain magazine layouts keep 10. nView becomes
                // the cell count in all of them.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        nColumns = nColumns * 2;
                        placeholderSpacing = nColumns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        nColumns = nColumns * 3;
                        placeholderSpacing = nColumns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        nColumns = nColumns * 2;
                        placeholderSpacing = nColumns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        nColumns = nColumns * 3;
                        placeholderSpacing = nColumns * 5;
                    }
                }
                nView = nColumns;
            }
        }

        // each insertion shifts the list, so the next slot is placeholderSpacing + 1 further
        if (isLoadMore && !isUpdate) {
            int start = 0;
            // Continues the placeholder spacing from the rows already shown. items here holds only
            // the new page, and it is not yet appended, so the adapter size is the list before
            // this page. Worked example for a one-column list with nView 1 and placeholderSpacing
            // 10: the first page leaves 56 rows in the adapter (header, 50 items, 5 placeholders,
            // the last one at index 46). That gives (56 - 1 - 2) % 11 = 9, so start = 10 - 9 = 1.
            // One new item then completes the run of ten before the next placeholder.
            start = (adapter.getItems().size() - nView - 2) % (placeholderSpacing + 1);
            start = placeholderSpacing - start;

            if (items != null) {
                for (int i = start; i <= items.size(); i += placeholderSpacing + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Initial spacing puts the first placeholder at index nView, then one every
                // placeholderSpacing + 1 slots, so placeholderSpacing items sit between two
                // placeholders. The bound is re-read after each insertion as the list grows.
                // Example: a one-column list of 50 items with nView 1 and placeholderSpacing 10
                // gets placeholders at 1, 12, 23, 34 and 45, ending at 55 rows. The header row added later shifts them all by one.
                for (int i = nView; i <= items.size(); i += placeholderSpacing + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    public void loadItems() {
        try {
            // Starts a LoadItemsTask only when none exists or the last one has finished; a request
            // made during a running load is dropped, not queued.
            if (loadTask == null || loadTask.getStatus() == AsyncJob.Status.FINISHED) {
                loadTask = new LoadItemsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void reloadItems() {
        try {
            // Starts a ReloadItemsTask only when none exists or the last one has finished; a
            // request made during a running reload is dropped.
            if (reloadTask == null || reloadTask.getStatus() == AsyncJob.Status.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void updateTitle() {
        try {
            // Acts only once onResume has found the app bar search view. The title comes from the
            // search term, then the preview title, then the localized module name; exceptions
            // without a message are not logged.
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    mainActivity.setToolbarTitle(ModuleTitles.localize(appContext, module.getName()));
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.logException(ex);
            }
        }
    }

    public final void registerRefreshReceiver() {
        // Listens for the app's refresh action, and RefreshReceiver calls onReceived on this
        // fragment.
        refreshReceiver = new RefreshReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    public final void setupItemClickListeners() {
        // Routes taps to openFeedItems and long presses to the bottom-sheet menu through
        // ItemClickSupport on the current RecyclerView.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((list, position, v) -> onItemClickInternal(list, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((list, position, v) -> onItemLongClickInternal(list, position, v));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves selection to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing does nothing here; only a submit searches.
        return false;
    }

    public final int toAdapterPosition(int pos) {
        // Positions pass through unchanged: the header and placeholder rows are part of the
        // adapter list, so an adapter position already indexes that list.
        return pos;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView close in its default way.
        return false;
    }

    @Override
    public boolean onBackRequested() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Appends the next page of up to 50 articles. After pageIndex is incremented the offset is
     * pageSize + (pageIndex - 1) × 50: with pageSize 50 the first append reads from 50 and the
     * second from 100, and after a reload that kept 120 rows it reads from 120. Preview has no
     * case, so its appends return nothing and end paging.
     */
    public class LoadMoreTask extends AsyncJob<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex rises even when no query follows.
                pageIndex++;

                // No query runs once endReached is set or before an adapter exists.
                if (getAdapter() != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            items = appContext.dbManager.getModuleFeedItems(moduleId, 50L, getPageSize() + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            // The FeedGroup module's JSON holds its feed ids; with none, items
                            // stays null.
                            FeedGroup data = new com.google.gson.Gson().fromJson(getModule().getJsonData(), FeedGroup.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = appContext.dbManager.getFeedGroupItems(data, 50L, getPageSize() + (pageIndex - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.dbManager.getAllFeedItems(50L, getPageSize() + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.dbManager.searchFeedItems(searchTerm, 50L, getPageSize() + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryItems(getModule(), 50L, getPageSize() + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, getPageSize() + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // Placeholders go into the new page before it is appended, continuing the spacing
                // of the rows already shown; a null page is left alone.
                if (!appContext.adsDisabled) {
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page ends paging.
                if (items == null || items.size() == 0) {
                    endReached = true;
                    return;
                }

                getAdapter().addItems(items);
                // loadedCount includes the header and placeholder rows here.
                setLoadedCount(getAdapter().getItemCount());
                // A page shorter than 50 rows means the source has no more.
                if (items.size() < 50) {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Flips the star of one row: the row is resolved on the UI thread, the write happens in the
     * background, then the spinner ends and the row is redrawn.
     */
    public class ToggleStarTask extends AsyncJob<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                // Resolved in onPreExecute so the adapter is read on the UI thread; a null row
                // makes the background step do nothing.
                item = getFeedItemAtPosition(this.position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar() == true) {
                    item.setIsStar(false);
                    appContext.dbManager.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.dbManager.setStar(item.getFeedItemId(), true);
                    // Starring also marks the article unread when the preference asks for it;
                    // unstarring never changes read state.
                    if (appContext.preferences.isMarkUnreadOnStar() == true) {
                        item.setIsRead(false);
                        appContext.dbManager.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            endRefresh();
            // refreshItem redraws only the changed row.
            getAdapter().refreshItem(item);
        }
    }

    /**
     * Flips read state in memory and in the database, then redraws the row and updates the
     * activity's unread counts.
     */
    public class ToggleReadTask extends AsyncJob<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                item = getFeedItemAtPosition(this.position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead() == true) {
                    item.setIsRead(false);
                    appContext.dbManager.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.dbManager.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            endRefresh();
            getAdapter().refreshItem(item);
            getMainActivity().updateUnreadCounts();
        }
    }

    /**
     * Toggles the played state of a media row through its stored position and duration, keeping
     * read state in step: played means read, unplayed means unread. The row and the unread counts
     * are refreshed afterwards.
     */
    public class TogglePlayedTask extends AsyncJob<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                item = getFeedItemAtPosition(this.position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fully played with a known duration: the position goes back to 0, the article
                // becomes unread, 0 is stored and the job stops. Duration 3600 with position 3600
                // ends at 0.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {

                    if (item.getIsRead() == true) {
                        item.setIsRead(false);
                        appContext.dbManager.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.dbManager.setEnclosurePosition(item.getFeedItemId(), 0);

                    return null;

                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    // Any other known non-zero duration, for example position 1200 of 3600: the
                    // position jumps to the end and the article is marked read.
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (item.getIsRead() == false) {
                        item.setIsRead(true);
                        appContext.dbManager.setRead(item, true);
                    }
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    // No duration but some progress: the position goes back to 0 and the article
                    // becomes unread.
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead() == true) {
                        item.setIsRead(false);
                        appContext.dbManager.setRead(item, false);
                    }
                } else {
                    // No duration and no progress: position 1 marks it played, so without a
                    // duration the toggle alternates between 0 and 1.
                    item.setEnclosureCurrentPosition(1);
                    if (item.getIsRead() == false) {
                        item.setIsRead(true);
                        appContext.dbManager.setRead(item, true);
                    }
                }
                // Stores the final position for the last three cases.
                appContext.dbManager.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            endRefresh();
            getAdapter().refreshItem(item);
            getMainActivity().updateUnreadCounts();
        }
    }

    /**
     * Full load: refreshes the module and feed maps, runs the display's query from offset 0 (or
     * parses the preview link live), adds placeholders and the header row, then installs the
     * result in a new or existing adapter.
     */
    public class LoadItemsTask extends AsyncJob<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty view stays hidden until the result decides.
            getEmptyView().setVisibility(View.GONE);
            showRefreshDelayed();
            // Paging starts over, and the scroll listener is reset so its page counting starts
            // over too.
            pageIndex = 0;
            endReached = false;

            if (getScrollListener() != null) {
                getScrollListener().reset();
            }

            // The adapter count includes the header and placeholder rows; with 67 rows showing, 67
            // articles are requested.
            if (getAdapter() != null && getAdapter().getItemCount() > 50) {
                setPageSize(getAdapter().getItemCount());
            } else {
                setPageSize(50);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.dbManager.getModules();

                // Module entries are added or replaced; the map is cleared only when the module
                // query returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // The module comes from the map; it is null when there is no id or the id is
                // unknown.
                if (moduleId != null) {
                    setModule(modulesById.get(moduleId));
                } else {
                    setModule(null);
                }

                List<Feed> feeds = appContext.dbManager.getFeeds();
                // The feed list and the feed and metadata maps are published to the shared feed
                // cache, which menus and delete jobs read.
                appContext.feedCache.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // The metadata map is rebuilt from scratch each load; each feed maps to the first
                // metadata entry with its Guid.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedCache.feedsById = feedsById;

                // pageIndex is 0 here, so each query asks for pageSize rows from offset 0.
                switch (displayType) {
                    case Media:
                    case Module:
                        items = appContext.dbManager.getModuleFeedItems(moduleId, (pageIndex + 1) * getPageSize(), 0L);
                        break;
                    case FeedGroup: {
                        // The FeedGroup module's JSON holds its feed ids; with none, items stays
                        // null and an empty list follows.
                        FeedGroup data = new com.google.gson.Gson().fromJson(getModule().getJsonData(), FeedGroup.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                            items = appContext.dbManager.getFeedGroupItems(data, (pageIndex + 1) * getPageSize(), 0L);
                        }
                        break;
                    }
                    case All:
                        items = appContext.dbManager.getAllFeedItems(getPageSize() * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.dbManager.searchFeedItems(searchTerm, (pageIndex + 1) * getPageSize(), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryItems(getModule(), (pageIndex + 1) * getPageSize(), 0L);
                        break;
                    case Download:
                        items = appContext.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), (pageIndex + 1) * getPageSize(), 0L);
                        break;
                    case Preview: {
                        // Preview parses the link live instead of reading the database.
                        Feed feed = new Feed();
                        feed.setLink(getPreviewLink());
                        try {
                            // try RSS, then Atom, then RDF
                            ParseResult result = new RssParser(appContext).parse(feed);
                            // Each parser runs only if the previous one returned null or failed,
                            // and the first success records the feed type.
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // When every parser failed, or the result is NoChange, the job returns
                            // early and skips the empty-list, flag and header steps below.
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                return null;
                            } else if (result.getFeed() != null && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }

                                items = result.getFeed().getFeedItems();

                                setModule(new Module());

                                // The preview feed has id -1 and is put into the shared feed map
                                // so rows can resolve it; items get ids 0, 1, 2 and so on in
                                // document order.
                                Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(getPreviewLink());
                                previewFeed.setTitle(getPreviewTitle());
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                long id = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(id);
                                    appContext.syncManager.prepareFeedItem(previewFeed, item);
                                    id++;
                                }

                                appContext.syncManager.prepareFeedItems(items, false);
                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // A display without a query, or a FeedGroup without feeds, ends with an empty
                // list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                setLoadedCount(items.size());
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every row's flag is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adsDisabled) {
                    insertPlaceholders(items, false, false);
                }

                // The header goes in at index 0 after the placeholders, moving every placeholder
                // down by one.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                endRefresh();

                if (!(getParentFragment() instanceof ForumHostFragment)) {
                    updateTitle();
                }

                // A new adapter is built when none exists or it has been detached, as after a sort
                // change; otherwise only its items are replaced.
                if (getAdapter() == null || getRecyclerView().getAdapter() == null) {
                    reconfigureLayout(true, items, false, false);
                } else {
                    getAdapter().setItems(items);
                }

                // A count of 1 is the header alone, so the empty view shows instead of the list.
                if (getAdapter().getItemCount() == 1) {
                    getEmptyView().setVisibility(View.VISIBLE);
                    getRecyclerView().setVisibility(View.GONE);
                } else {
                    getEmptyView().setVisibility(View.GONE);
                    if (getRecyclerView().getAdapter() == null) {
                        getRecyclerView().setAdapter(adapter);
                    }
                    getRecyclerView().setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Cleared so loadItems can start the next load.
            setLoadTask(null);
        }
    }

    /**
     * Marks articles read in the background, then reloads the list, ends the spinner and updates
     * the unread counts.
     */
    public class MarkAllReadTask extends AsyncJob<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read through moduleId. A FeedQuery
                // module runs the stored query whose ModuleId matches the metadata module with
                // this module's Guid, stopping at the first match. Any other type, and a list
                // without a module (All articles, Downloads, a search from All), marks only the
                // rows the adapter currently holds.
                String type = getModule() == null ? "" : getModule().getType();
                if (type.equals("Feed")
                        || type.equals("Media")
                        || type.equals("FeedGroup")) {
                    appContext.dbManager.markModuleRead(moduleId);
                } else if (type.equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            // Matching goes from the query's ModuleId to the metadata module id,
                            // and from that module's Guid to this module's Guid.
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(getModule().getGuid())) {
                                appContext.dbManager.markReadByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = getAdapter().getItems();
                    appContext.dbManager.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            loadItems();
            endRefresh();
            getMainActivity().updateUnreadCounts();
        }
    }

    /**
     * Deletes one article. The first run offers undo and removes the row from view at once; the
     * undo action runs a second DeleteItemTask for the same item with showUndo false, which passes
     * false to deleteFeedItem and then reloads the list.
     */
    public class DeleteItemTask extends AsyncJob<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                // Feeds whose metadata forbids deletion are not written to; feeds without metadata
                // are.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.dbManager.deleteFeedItem(item, this.showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            if (showUndo) {
                // The row leaves the list at once, without a reload, and a six-second snackbar
                // offers undo.
                getAdapter().removeItem(item);
                List<FeedItem> items = getAdapter().getItems();
                if (appContext.feedCache != null) {
                    if (items != null) {
                        items.remove(item);
                    }
                }
                Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), 1 + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackBar);
                snackBar.setAction(R.string.undo, v -> undoDelete(v));

                snackBar.show();
                getMainActivity().refreshAdView();
            } else {
                // After an undo run the list is reloaded 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500);
            }
            endRefresh();
            getMainActivity().updateUnreadCounts();
        }
    }

    /**
     * Deletes many articles at once, either the display's own articles or a given list, with undo
     * offered on the first run.
     */
    public class DeleteAllTask extends AsyncJob<Void, Void, Void> {
        public List<FeedItem> allItems;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> selected;
        public boolean readOnly;
        public boolean useProvidedList;

        /**
         * A null list means the display's articles are gathered in the background; a given list,
         * as on undo, is used unchanged.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.selected = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                this.useProvidedList = false;
            } else {
                this.selected = items;
                this.readOnly = readOnly;
                this.useProvidedList = true;
            }
        }

        /**
         * Undo runs the same selection again with showUndo false.
         */
        private void undoDelete(View view) {
            new DeleteAllTask(this.selected, false, this.readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The selection rules apply only to gathered articles, never to a given list.
                if (!useProvidedList) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // Gathered queries read up to 50000 rows from offset 0. When allItems
                            // stays null, as for Preview or a FeedGroup without feeds, the loop
                            // below throws and the exception is logged, so nothing is deleted.
                            allItems = appContext.dbManager.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroup data = new com.google.gson.Gson().fromJson(getModule().getJsonData(), FeedGroup.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                allItems = appContext.dbManager.getFeedGroupItems(data, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            allItems = appContext.dbManager.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            allItems = appContext.dbManager.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            allItems = appContext.feedCache.queryItems(getModule(), 50000L, 0L);
                            break;
                        case Download:
                            allItems = appContext.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    // Selection rules: with readOnly set, unread items are kept, so only read
                    // ones go. Starred items are always kept, as are items of feeds whose metadata
                    // forbids deletion.
                    for (FeedItem item : allItems) {
                        if (readOnly && item.getIsRead() == false) {
                            continue;
                        }

                        if (item.getIsStar() == true) {
                            continue;
                        }

                        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                        if (metadataFeed != null && !metadataFeed.IsAllowDelete) {
                            continue;
                        }

                        selected.add(item);
                    }
                }

                // deletedCount is the number the database reports, which the snackbar shows.
                if (selected != null) {
                    deletedCount = appContext.dbManager.deleteFeedItems(selected, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // With undo offered, the list reloads, the counts update and a six-second snackbar
                // shows the count; an undo run only reloads.
                if (showUndo) {
                    loadItems();
                    endRefresh();
                    getMainActivity().updateUnreadCounts();
                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(R.string.undo, v -> undoDelete(v));
                    snackBar.show();
                    getMainActivity().refreshAdView();
                } else {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks; it receives the rows, query and
     * paging state of this list when an article is opened.
     */
    public interface FeedListCallback {
        void openFeedItems(List<FeedItem> feedItems, Module module, AppEnums.DisplayTypeEnum displayType, String searchTerm, int pageIndex, boolean endReached, int selectedIndex, Long oldModuleId);
    }

    /**
     * Resolves the module of the tapped row's feed and opens it in the activity.
     */
    public class OpenChannelTask extends AsyncJob<Void, Void, Void> {
        public Module moduleResolved;
        public final int position;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The row is read from the adapter in the background; header, placeholder and
                // feedless rows stop here.
                FeedItem feedItem = getAdapter().getItem(this.position);
                if (feedItem == null || feedItem.getFeed() == null) {
                    return null;
                }

                // The feed from feedsById gives the module id, and the module itself is read from
                // the database.
                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                if (feed != null) {
                    moduleResolved = appContext.dbManager.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // Nothing opens when no module was found.
                if (moduleResolved != null) {
                    getMainActivity().openModule(moduleResolved.getType(), moduleResolved.getModuleId(), moduleResolved.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Refreshes the rows already shown without a new query: their stored versions are read back
     * and compared, and any differences are copied into the existing objects so positions and
     * placeholders stay as they are.
     */
    public class ReloadItemsTask extends AsyncJob<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getEmptyView().setVisibility(View.GONE);
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // itemsById keys the reloaded rows by id for the matching pass below.
                items = appContext.dbManager.reloadFeedItems(getAdapter().getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    FeedItem item = getAdapter().getItem(i);
                    // Header, placeholder and preview-like rows with no or negative ids are
                    // skipped.
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem reloadedItem = itemsById.get(item.getFeedItemId());
                    // Only rows that differ from their reloaded version are updated, and any such
                    // row sets changed.
                    if (reloadedItem != null && !reloadedItem.compare(item, appContext)) {
                        item.applyChange(reloadedItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                endRefresh();

                if (!(getParentFragment() instanceof ForumHostFragment)) {
                    updateTitle();
                }

                // A full redraw happens only when the adapter is attached and something changed.
                if (getAdapter() != null && getRecyclerView().getAdapter() != null) {
                    if (changed) {
                        getAdapter().notifyDataSetChanged();
                    }
                }

                if (getAdapter().getItemCount() == 1) {
                    getEmptyView().setVisibility(View.VISIBLE);
                    getRecyclerView().setVisibility(View.GONE);
                } else {
                    getEmptyView().setVisibility(View.GONE);
                    if (getRecyclerView().getAdapter() == null) {
                        getRecyclerView().setAdapter(adapter);
                    }
                    getRecyclerView().setVisibility(View.VISIBLE);
                }

                // Keeps the adapter and builds a layout manager only if none is attached.
                reconfigureLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            setReloadTask(null);
        }
    }

    /**
     * Marks the module unsubscribed, runs the database cleanup, and then pops the back stack so
     * the list closes; no spinner is shown.
     */
    public class UnsubscribeTask extends AsyncJob<Void, Void, Void> {

        public UnsubscribeTask() {

        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.dbManager.setSubscribed(moduleId, false);
            appContext.dbManager.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }
}
