/*
 * Shows a forum account screen with two cards: one lists account actions that depend on the
 * sign-in state and features of the module's session, the other lists forum-wide entries such as
 * people and statistics. On activity creation it reads the module id, looks up the session, hides
 * both cards and starts a LoadAccountTask. That task loads the config and user in the background,
 * logging in from saved preferences if needed. It then builds both card lists, attaches or
 * replaces them, shows them and fades out the progress bar. The refresh menu item and a matching
 * activity result rerun the same load, and the search field hands submitted queries to a separate
 * search activity.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ksa.news_today.R;

import app.feed.helper.AsyncJob;
import app.core.helper.IconTinter;
import app.data.model.AccountSession;
import app.core.util.ColorUtils;
import app.feed.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters here: onCreate sets appContext before onCreateView, onActivityCreated
 * and all inner card classes read it. The inner classes are non-static, so they reach this
 * fragment's fields directly.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Application context cast in onCreate, giving access to forumManager, preferences and
     * themeManager. It is also the Context used to start most of the screens opened from here.
     */
    public ApplicationContext appContext;
    /**
     * Latest load job. Only onOptionsItemSelected checks its status before replacing it;
     * onActivityCreated and onActivityResult replace it unconditionally.
     */
    public LoadAccountTask loadTask;
    /**
     * Forum module this screen serves, read from ARG_MODULE_ID and passed as ARG_MODULE_ID to
     * every activity started from this fragment.
     */
    public long moduleId;
    /**
     * Session for moduleId. The card builders read its sign-in state and supports flags, and the
     * load task fills in its config and user when they are null.
     */
    public AccountSession accountSession;
    /**
     * Found through the host activity rather than this fragment's view, so the host layout must
     * contain card_account; it stays hidden until the first load completes.
     */
    public CardViewNative accountCard;
    /**
     * Same as accountCard but for card_forum, which holds the people and statistics rows.
     */
    public CardViewNative forumCard;
    // Search Actionbar
    public MenuItem searchMenuItem = null;
    /**
     * Assigned only when the search item is made visible in onCreateOptionsMenu; otherwise it
     * stays null and setupSearchView is never called.
     */
    public SearchView searchView;
    /**
     * The framework needs this public no-argument constructor to recreate the fragment, so the
     * module id must arrive through the arguments bundle.
     */
    public ForumAccountFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Precondition: arguments must be set. A null bundle throws here, and a bundle without
        // ARG_MODULE_ID yields 0 from getLong.
        final Bundle args = getArguments();
        moduleId = args.getLong("ARG_MODULE_ID");
        // Runs after onCreate, so appContext is already available for the forumManager lookup.
        accountSession = appContext.forumManager.getAccountSession(moduleId);
        accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards start hidden so no stale or empty content shows before the load task builds
        // them.
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        // Load Account
        loadTask = new LoadAccountTask();
        // The task shows progress before running and builds both cards when it finishes.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 111 triggers a reload; any other result is ignored here. Unlike the
        // refresh item, this path does not check whether a load is still running.
        if (requestCode == 111) {
            // Load Account
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is passed on unchanged with the module id; the search itself happens in the
        // started activity.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing the expanded search item after submit returns the action bar to its normal
        // state. The null check covers a menu that was never built.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // Returning true tells SearchView the submit was handled, so it does not fire its own
        // search intent.
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour of clearing the text and
        // iconifying the field.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // Must happen here, before onCreateView, because the layout choice reads
        // appContext.themeManager.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu must contain both menu_refresh and menu_search, which are looked up
        // below.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any failure here, for example a null session, is logged and leaves the menu items as
        // inflated.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // Get Search
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Because && binds tighter than ||, search is hidden when the session neither allows
            // guest search nor is signed in, or when the host is not MainActivity. Example: guest
            // search off, signed in, host MainActivity gives (true && false) || false = false, so
            // search is shown.
            if (!accountSession.supportsGuestSearch() && !accountSession.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The action view comes from the menu resource, and setupSearchView needs this
                // field set before it runs.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                // The icon tint follows the action bar background: white when white contrasts best
                // with it, grey600 otherwise. The refresh icon is only retinted on this branch;
                // when search is hidden it keeps its menu appearance.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dark and light layouts are inflated without a parent. Both are looked up for
        // R.id.progress by showProgress and fadeOutProgress.
        if (appContext.themeManager.isDarkTheme())
            return inflater.inflate(R.layout.forum_account_dark, null);
        else
            return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one has finished, so
                // repeated taps during a load are ignored.
                if (loadTask == null || loadTask.getStatus() == AsyncJob.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }

        // After the refresh case, the call still falls through to super, and its result is
        // returned rather than claiming the event as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allow Fragment to change Action Bar
        setMenuVisibility(true);
    }

    /**
     * Fades the progress bar out instead of hiding it at once. An animation alone does not change
     * visibility, so ProgressHider sets it GONE when the fade ends.
     */
    public final void fadeOutProgress() {
        try {
            // The view can already be gone when a load finishes, so nothing is animated in that
            // case.
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(
                        R.id.progress);
                final Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new ProgressHider(progress));
                progress.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Called only from onCreateOptionsMenu, right after searchView has been assigned from the menu
     * item.
     */
    public final void setupSearchView() {
        try {
            // Text starts at the view's start edge and follows the locale's direction, so
            // right-to-left locales get right-aligned query text.
            searchView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The field stays collapsed to its icon until tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));

            // Searchable info is bound to the host activity's component when the service is
            // available. Submission still reaches onQueryTextSubmit through the listener either
            // way.
            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            // Routes submit and close events to this fragment's overrides.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Unlike fadeOutProgress, this has no null check on getView(). A missing view throws here, and
     * the exception is caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(
                    R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's defaults; nothing is filtered while
        // typing.
        return false;
    }

    /**
     * Card of account actions. A new instance is built on every load, so its header and rows
     * reflect the session as it stood when the load finished.
     */
    public class AccountCardList extends CardWithList {
        /**
         * Replaced with a new list on every initChildren call.
         */
        public List<ListObject> listItems;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            final AccountCardList.AccountHeaderCard card = new AccountCardList.AccountHeaderCard(getContext());
            // Set Header
            if (accountSession.isSignedIn() && !TextUtils.isEmpty(accountSession.user.userName)) {
                card.setTitle(accountSession.user.userName);
                card.avatarUrl = accountSession.user.avatarUrl;
            } else {
                card.setTitle(getString(R.string.account));
            }
            return card;
        }

        @Override
        public int getChildLayoutId() {
            // The row layout is chosen by theme. Both layouts must contain row_label, row_value
            // and icon, which setupChildView looks up.
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public List<ListObject> initChildren() {
            // Row order is fixed by the order of these checks. Example: signed out with sign-up
            // support gives Sign In, Sign Up; signed in with messages but no conversations gives
            // Messages, Profile, Sign Out.
            listItems = new ArrayList<>();
            // Sign In
            if (!accountSession.isSignedIn()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.sign_in);
                // Action strings must match the comparisons in onItemClick exactly, or the row
                // does nothing when clicked.
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                listItems.add(item);
            }
            // Sign Up
            if (!accountSession.isSignedIn() && accountSession.supportsSignUp()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                listItems.add(item);
            }

            // Messages
            if (accountSession.isSignedIn() && accountSession.supportsMessages()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                listItems.add(item);
            }

            // Conversations
            if (accountSession.isSignedIn() && accountSession.supportsConversations()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                listItems.add(item);
            }

            // Profile
            if (accountSession.isSignedIn()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                listItems.add(item);
            }

            // Sign out
            if (accountSession.isSignedIn()) {
                AccountCardList.AccountRowItem item = new AccountCardList.AccountRowItem(this);
                item.label = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                listItems.add(item);
            }

            return listItems;
        }

        /**
         * No extra card setup is needed beyond the header and the children.
         */
        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int index, ListObject object, View convertView, ViewGroup parent) {
            // convertView is expected to be inflated from the layout returned by getChildLayoutId.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            // The cast assumes only AccountRowItem objects are in the list, which initChildren()
            // guarantees.
            AccountCardList.AccountRowItem item = (AccountCardList.AccountRowItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Tinting the icon with the value text colour makes it follow the theme's text colour
            // without separate icon resources.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        /**
         * One account row. Label, value and icon are display fields, and action selects what a
         * click does.
         */
        public class AccountRowItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public AccountRowItem(Card card) {
                super(card);
                // The listener is attached at construction, so every row built in initChildren() is
                // clickable without further setup.
                attachClickListener();
            }

            public final void attachClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // The cast holds because only AccountRowItem objects are added to this
                        // card's list.
                        AccountCardList.AccountRowItem item = (AccountCardList.AccountRowItem) object;
                        // Dispatches on the action string set in initChildren(). Each branch passes
                        // moduleId so the opened screen works on the same forum session.
                        if (item.action.equals("MESSAGE")) {
                            // Start Message Activity
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            // Start Conversation Activity
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            // Start People Activity
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in is checked again at click time. The profile screen then gets
                            // the user's name and id from the session.
                            if (accountSession.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", accountSession.user.userName);
                                intent.putExtra("ARG_USER_ID", accountSession.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with its own request code, so the
                            // result is delivered to the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Same pattern as sign-in, using a different request code.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; the negative button has no
                            // listener, so it only dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Delete session
                                                    accountSession.user = null;
                                                    // The load task logs in with the name and id read
                                                    // from these preferences, so clearing them stops a
                                                    // later load from reusing the old identity.
                                                    appContext.preferences.setForumUserName(accountSession, null);
                                                    appContext.preferences.setForumUserId(accountSession, null);
                                                    // The server sign-out runs in the background while
                                                    // refreshModule rebuilds the module at once. The
                                                    // cast requires the host to be MainActivity.
                                                    new SignOutTask().execute();
                                                    ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card: avatar image plus title, coloured for the current theme.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Each view lookup is null-checked, so a header layout without the icon or title
                // view is tolerated.
                if (view != null) {
                    final DraweeView card_header_ico = view.findViewById(R.id.card_header_ico);
                    if (card_header_ico != null) {
                        try {
                            // A null or empty avatarUrl loads the bundled default avatar that
                            // matches the theme; otherwise the URL is parsed and fetched.
                            // setOldController reuses the view's current controller, and animated
                            // images do not autoplay.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme())
                                    card_header_ico.setController(
                                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(card_header_ico.getController())
                                                    .build());
                                else
                                    card_header_ico.setController(
                                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(card_header_ico.getController())
                                                    .build());
                            } else {
                                card_header_ico.setController(
                                        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(card_header_ico.getController())
                                                .build());
                            }
                        } catch (Exception ex) {
                            // A failed image setup is only logged; the title below is still set.
                            ErrorLogger.logException(ex);
                        }
                    }
                    // Set other title
                    TextView card_header_title = view.findViewById(R.id.card_header_title);
                    if (card_header_title != null) {
                        // mTitle is the value passed to setTitle in initCardHeader.
                        card_header_title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            card_header_title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            card_header_title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Background load of the session. onPreExecute shows progress, doInBackground fills in missing
     * config and user, and onPostExecute builds both cards without branching on the Boolean
     * result.
     */
    public class LoadAccountTask extends AsyncJob<Void, Void, Boolean> {
        public LoadAccountTask() {
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The config is fetched only while the session has none, so later reloads skip
                // this step.
                if (accountSession.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // The user is loaded only when the session has none. A login with the saved name
                // and id happens first only if forumManager reports no active login.
                if (accountSession.user == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        // Get UserName and ID

                        String userName = appContext.preferences.getForumUserName(accountSession);
                        String userId = appContext.preferences.getForumUserId(accountSession);

                        appContext.forumManager.logIn(userName, userId);
                    }

                    // Runs after any logIn call above, so the user is fetched under the login that
                    // was just made.
                    appContext.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                // Any failure is logged and reported as false.
                ErrorLogger.logException(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the job ran. Returning here avoids
            // getString and view access without a host.
            if (!isAdded()) {
                return;
            }
            // Generate Account Card
            AccountCardList accountList = new AccountCardList(appContext);
            // init builds the header and rows from the session's current state.
            accountList.init();
            // Card Set
            // The first load attaches the card with setCard. Later loads, from refresh or a
            // returning result, go through replaceCard with the freshly built list.
            if (accountCard.getCard() == null) {
                // The first load attaches with setCard; later loads from refresh or a returning
                // result replace the existing card with the new list.
                accountCard.setCard(accountList);
            } else {
                accountCard.replaceCard(accountList);
            }
            accountCard.setVisibility(View.VISIBLE);
            // Generate Stats

            StatsCardList statsList = new StatsCardList(appContext);
            // Built after the account card, from the same session, on every load.
            statsList.init();
            // Card Set
            if (forumCard.getCard() == null) {
                // Same attach-or-replace rule as for the account card.
                forumCard.setCard(statsList);
            } else {
                forumCard.replaceCard(statsList);
            }
            forumCard.setVisibility(View.VISIBLE);

            // Hide loading Indicator
            fadeOutProgress();
        }
    }

    /**
     * Performs the server-side sign-out started from the confirmation dialog.
     */
    public class SignOutTask extends AsyncJob<Void, Void, Void> {
        public boolean signedOut;

        public SignOutTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Sign Out
            signedOut = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Checks that the fragment is still attached; nothing else is done after sign-out.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Forum card whose rows depend only on the session's supports flags, not on sign-in.
     */
    public class StatsCardList extends CardWithList {
        public List<ListObject> listItems;

        public StatsCardList(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            final StatsCardList.StatsHeaderCard card = new StatsCardList.StatsHeaderCard(getContext());
            // Set Header
            card.setTitle(getString(R.string.forum));
            return card;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public List<ListObject> initChildren() {
            // Example: people supported but not statistics gives a single People row; neither
            // supported gives an empty list under the header.
            listItems = new ArrayList<>();
            // People
            if (accountSession.supportsPeople()) {
                StatsCardList.StatsRowItem item = new StatsCardList.StatsRowItem(this);
                item.label = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                listItems.add(item);
            }

            // Statistics
            if (accountSession.supportsStatistics()) {
                StatsCardList.StatsRowItem item = new StatsCardList.StatsRowItem(this);
                item.label = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                listItems.add(item);
            }

            return listItems;
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int index, ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            // The cast holds because only StatsRowItem objects are added to this card's list.
            StatsCardList.StatsRowItem item = (StatsCardList.StatsRowItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        public class StatsHeaderCard extends CardHeader {
            /**
             * Left null by initCardHeader here, which sends setupInnerViewElements down the hiding
             * branch.
             */
            public String avatarUrl;

            public StatsHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    final SimpleDraweeView card_header_ico = view.findViewById(R.id.card_header_ico);
                    if (card_header_ico != null) {
                        // Unlike the account header, no URL means the icon view is hidden rather
                        // than showing a default avatar.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            card_header_ico.setVisibility(View.GONE);
                        } else {
                            try {
                                card_header_ico.setController(
                                        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(card_header_ico.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            }
                        }
                    }
                    // Set other title
                    TextView card_header_title = view.findViewById(R.id.card_header_title);
                    if (card_header_title != null) {
                        card_header_title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            card_header_title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            card_header_title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One forum row, with the same fields and click wiring as AccountRowItem.
         */
        public class StatsRowItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public StatsRowItem(Card card) {
                super(card);
                // The listener is attached in the constructor, so every row built in initChildren
                // is clickable without further setup.
                attachClickListener();
            }

            public final void attachClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        StatsCardList.StatsRowItem item = (StatsCardList.StatsRowItem) object;
                        // Action strings must match those set in initChildren; both screens
                        // receive the same module id.
                        if (item.action.equals("STATISTICS")) {
                            // Show Statistics
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            // Show People
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Animation listener that hides the progress bar once its fade-out finishes.
     */
    public class ProgressHider implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHider(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE at the end keeps the bar from reappearing after the animation stops and
            // also frees its layout space.
            progressBar.setVisibility(View.GONE);
        }
    }
}
