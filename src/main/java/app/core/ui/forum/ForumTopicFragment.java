/*
 * Shows one forum module's topics as a paged, pull-to-refresh list whose source is picked by
 * displayMode: a forum's topics (with stickies and announcements on the first page),
 * subscriptions, participated, unread, timeline, a user's started or replied topics, or search
 * results. TopicLoadTask fetches page page + 1 off the main thread through
 * appContext.forumManager, turns the results into ForumListItem rows and appends them to
 * TopicListAdapter, which draws forum rows and topic rows from different layouts. Paging state
 * lives in the page, hasMore, loading and loadTask fields: refresh and a posted new topic reset
 * page to -1 and start a new task, the first view creation starts one from that initial -1, and
 * reaching the list's bottom starts the next page. Row clicks open a nested forum screen or report
 * the topic to the host's TopicSelectListener. A long press offers share and subscribe, and
 * SubscribeToggleTask flips the subscribe flag before its request and undoes the flip on failure.
 */
package app.core.ui.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.ksa.news_today.R;

import app.core.common.types.DisplayMode;
import app.feed.model.AppEnums;
import app.data.model.AccountSession;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.SubForum;
import app.core.data.forum.TopicInfo;
import app.forum.topic.ForumBrowseFragment;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.feed.util.DisplayUtils;
import app.feed.util.ErrorLogger;
import app.core.service.ForumRepository;
import app.feed.helper.AsyncJob;
import app.core.helper.ColorShade;
import app.core.helper.IconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Main-thread handler; onRefresh uses it to stop the swipe spinner after a fixed delay.
     */
    public final Handler handler = new Handler();
    /**
     * Host activity, cast in onAttach; receives the ids of a tapped topic row.
     */
    public TopicSelectListener topicSelectListener;
    /**
     * Created by the first successful TopicLoadTask and kept across view re-creation, so a rebuilt
     * view can rebind its rows without loading them again.
     */
    public TopicListAdapter adapter;
    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    /**
     * Module whose forum is shown, read from ARG_MODULE_ID; every forumManager call and every
     * launched activity is keyed by it.
     */
    public long moduleId;
    public com.appyet.data.Module module;
    /**
     * Per-module forum session: sign-in state, config, cached forum tree and feature flags,
     * consulted by the loader, the menus and row colouring.
     */
    public AccountSession moduleData;
    public String userName;
    public String userId;
    /**
     * Query used only in Search mode.
     */
    public String searchQuery;
    /**
     * Forum whose topics Browse mode lists and where a new topic is posted; stays null when the
     * arguments carry no ARG_FORUM_ID.
     */
    public String forumId;
    /**
     * Whether another page may exist. It is cleared when a page comes back shorter than pageSize,
     * and in the single-request StartedBy and RepliedBy modes. Every reload sets it again. It is
     * separate from the task's own hasMore field of the same name.
     */
    public boolean hasMore = true;
    /**
     * Loading row added under the list while hasMore holds, and removed once the last page
     * arrives.
     */
    public View footerView;
    /**
     * Current or last load task. A task runs once, so each page needs a new instance, and its
     * status is what the refresh and scroll paths check so that loads do not overlap.
     */
    public TopicLoadTask loadTask;
    /**
     * True from a task's onPreExecute until its onPostExecute; the scroll listener starts no load
     * while it is set.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the list, -1 before any. A task requests page + 1 and only
     * onPostExecute advances this, after a usable response, so a failed page is asked for again.
     */
    public int page = -1;
    /**
     * Rows requested per page; a reply with fewer topics than this ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;
    public ApplicationContext appContext;
    public View headerView;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Chooses which forumManager query TopicLoadTask runs, and whether the new-topic menu item and
     * button are offered (Browse only).
     */
    public DisplayMode displayMode;
    public FloatingActionButton newTopicButton;
    /**
     * Host when it is a MainActivity, else null; only then are its toolbar and the bar controller
     * hidden and shown on scroll.
     */
    public MainActivity mainActivity;

    /**
     * Set in onCreateOptionsMenu, true only in Browse mode; it gates every show or hide of
     * newTopicButton on scroll and the button's visibility when the view is rebuilt.
     */
    public boolean fabShown = false;

    /**
     * Number of header rows before the first adapter row: 1 when the spacer header is added, else
     * 0. ListView positions include headers, so this is subtracted before each adapter lookup.
     */
    public int headerCount;

    /**
     * Reads the theme's actionBarSize attribute in pixels, giving -1 when it does not resolve; the
     * typed array is recycled once the value is read.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();

        return actionBarHeight;
    }

    /**
     * Returns the on-screen row view for a ListView position (headers included), or null when that
     * row is scrolled off. Visible children are indexed from the first visible position, so with
     * first visible 5, position 7 is child 2.
     */
    public final View getItemView(int position) {
        try {
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();

            if (position < first || position > last) {
                return null;
            } else {
                return listView.getChildAt(position - first);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Fades the progress bar out, and FadeOutListener sets it to GONE when the fade ends; nothing
     * happens when the fragment has no view.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Decides whether a forum opens as a topic list or as a nested browse screen. Either fragment
     * is pushed in the parent fragment's child manager with a back stack entry, so Back returns
     * here.
     */
    public void openForum(final Long moduleId, final String forumId, final String currentForumId) {
        try {
            AccountSession accountData = appContext.forumManager.getAccountSession(moduleId);
            SubForum forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null) {
                return;
            }

            // a forum is browsable when it has sub forums
            boolean hasForum = false;
            // A subOnly forum is never counted as having children, and the scan over the session's
            // forums is skipped for it.
            if (forum.subOnly) {
                hasForum = false;
            } else {
                // Any forum whose parentId equals forumId gives this forum children; the scan
                // stops at the first match.
                for (SubForum subForum : accountData.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        hasForum = true;
                        break;
                    }
                }
            }

            // Opens a topic list in Browse mode when the forum is not subOnly and has no children,
            // or when currentForumId is the same String object as forumId (== compares
            // references). subOnly forums and forums with children open ForumBrowseFragment.
            // onForumClicked passes "-1" as currentForumId.
            if ((!forum.subOnly && !hasForum) || currentForumId == forumId) {
                Fragment newTabFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                newTabFragment.setArguments(args);
                // The new list replaces the content of the parent fragment's topic root frame, so
                // this call needs a parent fragment.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, newTabFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                Fragment newTabFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                newTabFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                // Browse screens go into a different container of the same parent, under their own
                // back stack name.
                transaction.replace(R.id.forum_browse_root_frame, newTabFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Takes an adapter index (header rows already removed) and opens the forum of that row.
     */
    public final void onForumClicked(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Takes an adapter index; missing items and non-topic rows are ignored. The row is stored in
     * the shared forum state before the listener is told, so the next screen can read it.
     */
    public final void onTopicClicked(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumListItem.ItemType.Topic)
                return;
            appContext.forumState.selectedItem = item;
            topicSelectListener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Configures the action-bar SearchView: start-aligned text, a hint, the host activity's
     * searchable configuration when the search service exists, and this fragment as submit and
     * close listener.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // listening to search query text change
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Takes an adapter index; only topic rows are shared. The subject is the title, and the text
     * is the title, a blank line and the topic URL that ForumRepository builds from the session
     * and the row.
     */
    public final void shareItem(final int position) {
        try {
            // Retrieve the clicked item from listview
            ForumListItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumListItem.ItemType.Topic)
                return;

            String url = ForumRepository.getTopicUrl(moduleData, item.topicId, item.title, item.forumId, item.announcement);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } catch (Error e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Shows the progress bar at once, while hideProgress fades it out. When the view is gone the
     * lookup throws and the exception is only logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Takes a ListView position, as the context menu reports it. The subscribe icon is flipped at
     * once from the current flag, before SubscribeToggleTask flips the flag itself. For example, a
     * subscribed row loses its icon here and the task then unsubscribes.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem item = adapter.getItem(position - headerCount);
            if (item.subscribed) {
                ImageView sub = getItemView(position).findViewById(R.id.subscribe_icon);
                sub.setVisibility(View.GONE);
            } else {
                ImageView sub = getItemView(position).findViewById(R.id.subscribe_icon);
                sub.setVisibility(View.VISIBLE);
            }

            // The task receives the list position too, and removes the header rows itself.
            new SubscribeToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } catch (Error e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse itself as usual.
        return false;
    }

    /**
     * Pull-to-refresh: reloads the list from its first page unless a load is already running.
     */
    @Override
    public void onRefresh() {
        // The spinner stops after 1000 ms whether or not the reload has finished. Because the
        // adapter is emptied below, the reload shows the progress bar instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop refresh animation
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // prevent double click
        if (loadTask != null && loadTask.getStatus() != AsyncJob.Status.FINISHED) {
            return;
        }
        // Subscribed mode drops the module's cached subscriptions so that the reload fetches them
        // again.
        if (displayMode == DisplayMode.Subscribed) {
            appContext.forumManager.clearSubscribedTopics(moduleId);
        }
        // The existing adapter is cleared rather than dropped, so it stays bound and the next task
        // adds its rows to it. List and empty text stay hidden until that task decides which one
        // to show.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        // Resetting to -1 makes the next task request page 0, and paging starts again. The cleared
        // adapter then receives the first page again.
        page = -1;
        hasMore = true;
        loadTask = new TopicLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // get arguments
            Bundle bundle = getArguments();
            // The user name, user id and search query matter only in their own modes and may be
            // null.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            module = appContext.moduleManager.getModule(moduleId);
            moduleData = appContext.forumManager.getAccountSession(moduleId);
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID"))
                forumId = bundle.getString("ARG_FORUM_ID");

            View rootView = getView();

            emptyView = rootView.findViewById(R.id.empty);

            // Get ListView and tie context menu listener to it

            listView = rootView.findViewById(R.id.list);

            // A spacer header keeps the first row clear of the overlaid action bar. Its height is
            // the action bar plus 4 dp, plus 50 more dp in MainActivity. With a 168 px bar at 3x
            // density that is 168 + 162 = 330 px there, and 168 + 12 = 180 px in the search
            // screen. Other hosts get no header, and headerCount stays 0.
            headerCount = 0;
            if ((getActivity() instanceof com.appyet.activity.forum.ForumSearchActivity) || (getActivity() instanceof com.appyet.activity.MainActivity)) {
                headerCount = 1;
                int scrollValue = 0;
                if (getActivity() instanceof com.appyet.activity.MainActivity) {
                    scrollValue = scrollValue + 50;
                }
                headerView = new View(getActivity());

                headerView.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 4 + scrollValue)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll callbacks come back to onUpOrCancelMotionEvent, which hides and shows the
            // button and toolbar.
            listView.setScrollViewCallbacks(this);

            newTopicButton = rootView.findViewById(R.id.float_action_button);
            // The button takes the theme's colour, and a shade 20% darker while pressed. A colour
            // string that parseColor cannot read is only logged, and the button keeps its default
            // colours.
            try {
                newTopicButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                newTopicButton.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // fabShown keeps whatever an earlier onCreateOptionsMenu set, so a view rebuilt from
            // the back stack shows the button at once. On a first creation it is false here, and
            // the call in onCreateOptionsMenu shows the button.
            if (fabShown) {
                newTopicButton.setVisibility(View.VISIBLE);
                newTopicButton.show(false);
            } else {
                newTopicButton.setVisibility(View.GONE);
                newTopicButton.hide(false);
            }
            // Guests are sent to sign-in instead. A signed-in user opens the new-topic screen with
            // request code 4, which onActivityResult watches for a posted topic.
            newTopicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!moduleData.isSignedIn()) {
                        Intent intent = new Intent(appContext,
                                ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext,
                                ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both list and empty text start hidden; only the progress bar shows until a load
            // result decides between them.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows open the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            // Listen to listview item click event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // getItemAtPosition takes the ListView position, header included; the click
                    // handlers receive the adapter index, with headerCount removed.
                    ForumListItem forumListItem = (ForumListItem) parent.getItemAtPosition(position);
                    // The loading footer row holds no item.
                    if (forumListItem == null)
                        return;

                    if (forumListItem.type == ForumListItem.ItemType.Forum)
                        onForumClicked(position - headerCount);
                    else
                        onTopicClicked(position - headerCount);
                }
            });

            // attach listener for scrolling
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Infinite scroll: when the last row, counting header and footer, is on screen and
                // more pages may exist, the next page is started. For example, a header, 20 rows
                // and a footer make 22; with 15 as the first visible position and 7 visible, 15 +
                // 7 = 22 triggers a load.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // check if we reach the end/bottom the list
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            // listen only if it's loaded and when it reached bottom end
                            if (!loading) {
                                // prevent duplicated loading
                                if (loadTask != null && loadTask.getStatus() == AsyncJob.Status.FINISHED) {
                                    // needs to create another task, you can
                                    // only run unique task once
                                    loadTask = new TopicLoadTask();
                                    // Only a finished task is replaced. A null loadTask is left
                                    // for onActivityCreated or a reload to create, and a running
                                    // one is left alone.
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // Create a progress bar to display while the list loads
            if (hasMore) {
                // The footer is inflated against the list for its layout params but is attached
                // only through addFooterView.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // there are already loaded data, bind them to listview
            if (loadTask != null) {
                // A view rebuilt while the fragment instance survived, as on return from the back
                // stack, reuses the finished task's rows: the adapter is rebound and the list or
                // empty text is shown by its count. A task still running binds its own rows when
                // it ends, so nothing is done for it here.
                if (loadTask.getStatus() == AsyncJob.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter, the finished task produced no rows, so only the empty
                        // text shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // No task yet means a first creation: page is still -1, so this loads page 0.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 4 is the new-topic screen, and RESULT_FIRST_USER is treated as a posted
        // topic. The list is reloaded from page 0 so the new topic appears.
        if (requestCode == 4) {
            // New topic post
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Same reset as a refresh, but without clearing cached subscriptions; other result
                // codes leave the list as it is.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            topicSelectListener = (TopicSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TopicSelectListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // only the visible fragment handles the selection
        if (this.getUserVisibleHint() == false) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                // info.position is a list position; toggleSubscribe takes it off the header rows itself.
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                // shareItem expects an adapter index, so the header rows are removed here.
                shareItem(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
            // Unknown items, and any exception, fall back to the base handling.
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Get list Item
            ForumListItem item = adapter.getItem(info.position - headerCount);

            String title = item.title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            // Create menu items
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!moduleData.isSignedIn())
                subscribe.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Setup search view
            searchMenuItem = menu.findItem(R.id.menu_search);

            int searchMode = appContext.uiSettings.getSearchMode();
            if (searchMode == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search ends hidden for guests on a forum without guest search. Otherwise the search
            // view is wired and shown only inside MainActivity, and hidden in any other host.
            if (!moduleData.isSignedIn() && !moduleData.supportsGuestSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThread = menu.findItem(R.id.menu_new_thread);
            // Posting a topic needs a forum, so the new-thread item and the floating button are
            // offered only in Browse mode.
            if (displayMode == DisplayMode.Browse) {
                newThread.setVisible(true);
            } else {
                newThread.setVisible(false);
            }

            if (displayMode == DisplayMode.Browse) {
                fabShown = true;
            } else {
                fabShown = false;
            }
            // The button is shown or hidden without animation, so it matches the mode at once.
            if (fabShown) {
                this.newTopicButton.show(false);
            } else {
                this.newTopicButton.hide(false);
            }

            // The icons take the action bar's contrast colour: white on a dark bar.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refresh, R.color.white);
                newThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refresh, R.color.grey600);
                newThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe entry of this menu is hidden here; subscribing is offered through the
            // row context menu.
            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribe.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread) {
            if (!moduleData.isSignedIn()) {
                Intent intent = new Intent(appContext,
                        ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext,
                        ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (itemId == R.id.menu_refresh) {
            // prevent double click
            if (loadTask == null || loadTask.getStatus() == AsyncJob.Status.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // Refresh is re-enabled each time the menu is prepared.
        refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        appContext.viewState.setCurrent(AppEnums.ViewTypeEnum.FeedArticleView);

        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.uiSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        // Shows this fragment's menu items again when it returns to view.
        this.setMenuVisibility(true);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed down by the action bar plus 50 dp. For example, a 168 px bar at 3x
        // density adds 168 + 150 = 318 px to both margins.
        int toolbarBarsSize = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + toolbarBarsSize, end + toolbarBarsSize);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources()
                    .getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources()
                    .getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabShown) {
                if (!newTopicButton.isHidden())
                    newTopicButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabShown) {
                if (newTopicButton.isHidden())
                    newTopicButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.barController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.barController.show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity; called with the module, forum and topic ids of a tapped
     * topic row.
     */
    public interface TopicSelectListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    // "Task"-like Object to attempt to load more data and update the list
    public class TopicLoadTask extends AsyncJob<Void, Void, Boolean> {
        /**
         * Results of one page, filled by doInBackground and read by onPostExecute. stickyTopics
         * and announcements are fetched only for page 0 in Browse mode, and subForums only for
         * page 0 in Subscribed mode.
         */
        public List<TopicInfo> topics;
        public List<SubForum> subForums;
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> announcements;
        /**
         * Task-local flag that shadows the fragment's hasMore inside this class. It starts true,
         * and only StartedBy and RepliedBy set it, from the response's success. When it is false,
         * onPostExecute takes its error-message branch.
         */
        public boolean hasMore = true;
        /**
         * Server message from those two modes, shown as a toast when their request did not
         * succeed.
         */
        public String errorMessage;

        public TopicLoadTask() {
        }

        @Override
        public void onPreExecute() {
            loading = true;
            if ((adapter == null) || (adapter.getCount() == 0))
                showProgress();
        }

        // Return true if task is executed normally
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // page is read here but advanced only in onPostExecute after a usable result; for
                // example, page -1 requests page 0.
                int tempPage = page + 1;
                if (moduleData.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (moduleData.forumData == null) {
                    // API keys must be set before the first loadForums call; they come from the
                    // module's configuration.
                    if (!appContext.forumManager.hasApiKeys()) {
                        String clientKey = appContext.moduleConfig.getClientKey(moduleData);
                        String secretKey = appContext.moduleConfig.getSecretKey(moduleData);
                        appContext.forumManager.setApiKeys(clientKey, secretKey);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    // Stickies ("TOP") and announcements ("ANN") are fetched only with the first
                    // page, at the same page size, and are merged into topics in onPostExecute.
                    if (tempPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, tempPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, tempPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, tempPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, tempPage, pageSize);
                    // On the first page the subscribed forums are refreshed and fetched too, so
                    // they can be listed above the topics.
                    if (tempPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        subForums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, tempPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, tempPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, tempPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes fetch everything at once, with no page arguments, so the
                    // fragment's hasMore is cleared and scrolling never asks for more. A null
                    // response leaves topics null and the task's hasMore true.
                    ForumRepository.ApiResponse<List<TopicInfo>> response = appContext.forumManager.getUserTopics(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.data;
                        hasMore = response.success;
                        errorMessage = response.message;
                    }
                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumRepository.ApiResponse<List<TopicInfo>> response = appContext.forumManager.getUserReplies(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.data;
                        hasMore = response.success;
                        errorMessage = response.message;
                    }
                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, tempPage, pageSize, searchQuery);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The load is over, whatever its outcome, so scrolling may ask for a page again.
            loading = false;
            try {
                // A result that arrives after the fragment was detached is dropped before any view
                // or resource is touched.
                if (!isAdded()) {
                    return;
                }

                // api error
                if (!hasMore) {
                    // Only StartedBy and RepliedBy can reach this branch. Rows already present
                    // stay shown; otherwise the empty text appears.
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgress();
                    return;
                }

                // error
                if ((result == null) || (result == false)) {
                    // page is not advanced, so the next load asks for the same page again.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows of earlier pages stay shown when a later page fails.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                    return;
                }

                // ok
                else {
                    // A successful call that returned neither topics nor forums shows the empty
                    // text, even when earlier rows exist.
                    if ((topics == null) && (subForums == null)) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }
                    // Advanced only here, after a usable result, so the first page becomes page 0.
                    page++;

                    // Each add(0, …) puts the row at the very front. Announcements therefore end
                    // above stickies, and each group appears in the reverse of its returned order:
                    // stickies A, B then announcement N give N, B, A, then the normal topics.
                    // Deleted entries are skipped, and the flag is set so the row shows its icon.
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicInfo item : stickyTopics) {
                                if (!item.deleted) {
                                    item.sticky = true;
                                    topics.add(0, item);
                                }
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicInfo item : announcements) {
                                if (!item.deleted) {
                                    item.announcement = true;
                                    topics.add(0, item);
                                }
                            }
                        }
                    }

                    // Subscribed forums become forum rows first, followed by one topic row per
                    // TopicInfo, copying the fields that the row and the context menu use.
                    List<ForumListItem> tempItems = new ArrayList<>();
                    if (subForums != null && subForums.size() > 0) {
                        for (SubForum f : subForums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = f.id;
                            item.forumName = f.name;
                            item.forumDescription = f.description;
                            item.hasNewPost = f.hasNewPost;
                            item.forumLogoUrl = f.logoUrl;
                            tempItems.add(item);
                        }
                    }

                    for (TopicInfo t : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = t.forumId;
                        item.topicId = t.topicId;
                        item.title = t.title;
                        item.sticky = t.sticky;
                        item.announcement = t.announcement;
                        item.closed = t.closed;
                        item.deleted = t.deleted;
                        item.replyCount = t.replyCount;
                        item.hasNewPost = t.hasNewPost;
                        item.viewCount = t.viewCount;
                        item.authorDisplayName = t.authorDisplayName;
                        item.replyAuthorName = t.replyAuthorName;
                        item.authorLoginName = t.authorLoginName;
                        item.likeCount = t.likeCount;
                        item.lastReplyTime = t.lastReplyTime;
                        item.postTime = t.postTime;
                        item.shortContent = t.shortContent;
                        item.avatarUrl = t.avatarUrl;
                        item.subscribed = t.subscribed;
                        item.canSubscribe = t.canSubscribe;
                        item.canClose = t.canClose;
                        item.canDelete = t.canDelete;
                        item.canStick = t.canStick;
                        item.canMove = t.canMove;
                        item.canApprove = t.canApprove;
                        item.canRename = t.canRename;
                        item.canMerge = t.canMerge;
                        tempItems.add(item);
                    }

                    // The first successful load creates the adapter around tempItems, with the
                    // topic row layout picked by theme. getView below inflates its own layouts
                    // rather than the resource passed to the base class.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, tempItems, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, tempItems, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        // Later pages, and the first page after a reset, are appended. setAdapter
                        // runs again only when a rebuilt view has no adapter bound.
                        adapter.addAll(tempItems);
                        if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);

                    }
                    // A short page ends paging. On page 0 the merged stickies and announcements
                    // count toward the size: 15 topics plus 5 stickies make 20, which keeps paging
                    // open, while 15 plus 3 make 18 and close it.
                    if (topics.size() < pageSize)
                        ForumTopicFragment.this.hasMore = false;

                    // If its already the last message, notify to detach the
                    // footer view
                    if (!ForumTopicFragment.this.hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Scroll to top
                    if (page == 0) {
                        // setSelectionAfterHeaderView puts the first real row at the top, just
                        // below the spacer header.
                        listView.setSelectionAfterHeaderView();
                    }
                    loading = false;

                    hideProgress();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

    }

    /**
     * The fade alone leaves the view's visibility unchanged, so the progress bar is set to GONE
     * when the animation ends.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Draws two kinds of row from one list: forum rows with an icon and a name, and topic rows
     * with title, author, counts, time, summary, avatar and status icons. Rows are recycled
     * through ViewHolder tags.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumListItem> {

        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        /**
         * layoutResId is the topic row layout chosen by theme; the inflater comes from the
         * application context.
         */
        public TopicListAdapter(Context context, int resource, List<ForumListItem> objects, int layoutResId) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The item type's ordinal serves as the view type, so a recycled convertView matches
            // the kind of row being drawn. It reads from the fragment's adapter field, which holds
            // this adapter once it is bound.
            return adapter.getItem(position).type.ordinal();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Forum rows are inflated per theme on first use; after that only the name and the
            // colour of name and icon change.
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {

                    ViewHolder holder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(R.id.icon);
                        holder.forumTitle = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    ForumListItem item = adapter.getItem(position);
                    holder.forumTitle.setText(item.forumName);

                    // When the session supports unread state and is signed in, rows without new
                    // posts take the dimmer footer colour and the rest take the title colour.
                    // Guests, and forums without unread support, see every row in the title
                    // colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else {
                ViewHolder holder;
                try {
                    // Each child view is looked up once and kept in the holder. A bind must set
                    // the state of every view, because a recycled row still holds the values of
                    // the last row drawn in it.
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = convertView
                                .findViewById(R.id.topictitle);
                        holder.replyCount = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeCount = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewCount = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView
                                .findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = convertView
                                .findViewById(R.id.topicauthor);
                        holder.shortContent = convertView
                                .findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = convertView
                                .findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView
                                .findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    ForumListItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is both set and cleared, because a recycled row may
                    // still carry it from a deleted topic.
                    if (item.deleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent
                                .setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent
                                .setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from display name to last replier to login name, and
                    // is blank when all three are null.
                    String author = item.authorDisplayName;
                    if (author == null)
                        author = item.replyAuthorName;
                    if (author == null)
                        author = item.authorLoginName;
                    if (author == null)
                        holder.topicAuthor.setText("");
                    else
                        holder.topicAuthor.setText(author);

                    // A count of zero hides both the number and its icon; a zero like count also
                    // hides breaker3 along with them.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The time shown is the last reply, else the post time: a clock time if it
                    // falls on today and a date otherwise, both in the device time zone. The time
                    // view stays visible even when empty, and the separator logic below counts it.
                    Date date = item.lastReplyTime;
                    if (date == null) {
                        date = item.postTime;
                    }
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        Date now = new Date();
                        if (DateUtils.isSameDay(date, now)) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date,
                                    TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date,
                                    TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    String summary = item.shortContent;
                    if ((summary != null) && (summary.length() > 0)) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else
                        holder.shortContent.setVisibility(View.GONE);

                    // A non-empty avatar URL is loaded by the Drawee view; otherwise the themed
                    // default avatar is set.
                    if ((item.avatarUrl != null) && (item.avatarUrl.length() > 0)) {

                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators between replies, views and time are chosen by counting which of
                    // the three are visible. Three show both breakers. Two show breaker alone only
                    // for replies and views without time, and breaker2 alone otherwise. One or
                    // none show neither. For example, 5 replies, 0 views and a time give count 2
                    // and show breaker2.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE
                                && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the flag, which SubscribeToggleTask changes and restores on
                    // failure.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views; forum rows fill only forumIcon and forumTitle, and topic rows
     * fill the rest.
     */
    public class ViewHolder {
        public ImageView forumIcon;
        public TextView forumTitle;
        public TextView topicTitle;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
    }

    public class SubscribeToggleTask extends AsyncJob<Void, Void, ForumRepository.SubscribeResult> {
        /**
         * ListView position, header included, as passed from toggleSubscribe.
         */
        public int position;
        public ForumListItem item;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgress();

            try {
                item = adapter.getItem(position - headerCount);

                if (item == null) {
                    cancel(false);
                    return;
                }
                if (item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public ForumRepository.SubscribeResult doInBackground(Void... voids) {
            // Flipping the flag before the network call makes the row read as changed already. A
            // thrown exception is logged and returns null, which onPostExecute treats as a
            // failure.
            try {
                ForumRepository.SubscribeResult result = null;
                if (item.subscribed) {
                    item.subscribed = false;
                    result = appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    result = appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
                return result;
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.SubscribeResult result) {

            // The progress bar shown in onPreExecute is faded out first, on success and on failure
            // alike.
            hideProgress();

            // A failed or missing result puts back the flag and icon flipped before the request,
            // and shows the server's message when one is given, and the standard error otherwise.
            // The toast comes from the application, so it also shows after the list is left.
            if (result == null || !result.success) {
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
