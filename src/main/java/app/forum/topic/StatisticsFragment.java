/*
 * Loads a forum module's statistics in the background and shows them as one card with a row for
 * each count that is present, or an empty view when there are none. onCreate stores the
 * application context. onActivityCreated reads the module id, looks up the account session, hides
 * both result views and starts a LoadStatisticsTask. The refresh menu item and a result for
 * request code 111 start the task again. The task shows the progress bar, fetches the counts, then
 * builds a StatisticsCard or shows the empty view, and fades the progress bar out.
 */
package app.forum.topic;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ksa.news_today.R;

import app.data.StatisticItem;
import app.data.model.AccountSession;
import app.data.model.StatisticsCounts;
import app.core.service.ForumRepository;
import app.feed.helper.AsyncJob;
import app.core.helper.IconTinter;
import app.core.util.ColorUtils;
import app.feed.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {

    /**
     * Set in onCreate and read by the task and the inner card classes, so onCreate must run before
     * any of them.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument, which Bundle.getLong returns as 0 when absent.
     */
    public long moduleId;
    /**
     * The most recent task. Refresh checks its status, but onActivityCreated and onActivityResult
     * replace it without checking.
     */
    public LoadStatisticsTask task;
    public AccountSession accountSession;

    /**
     * Looked up through the activity, not the fragment view. After each result exactly one of
     * these two views is visible.
     */
    public CardViewNative statsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        this.accountSession = this.appContext.forumManager.getAccountSession(this.moduleId);
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        task = new LoadStatisticsTask();
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload. resultCode and data are ignored, so a cancelled
        // result reloads too.
        if (requestCode == 111) {
            task = new LoadStatisticsTask();
            task.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the refresh item never appears.
        // The cast requires the application object to be an ApplicationContext.
        setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuItemToUpdate = menu.findItem(R.id.menu_refresh);
            // The white tint is used only when getContrastColor returns exactly Color.WHITE. Any
            // other tone gets grey600. A failure here is only logged, so the menu stays inflated
            // without the tint.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                menuItemToUpdate.setIcon(R.drawable.refresh);
                IconTinter.tint(this.appContext, menuItemToUpdate, R.color.white);
            } else {
                menuItemToUpdate.setIcon(R.drawable.refresh);
                IconTinter.tint(this.appContext, menuItemToUpdate, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the dark or light layout from the current theme. The view is inflated without a
        // parent and returned for the fragment to attach.
        final View v;
        if (this.appContext.themeManager.isDarkTheme())
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        else
            v = inflater.inflate(R.layout.forum_statistics_light, null);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh: {

                // Async task to load statistics
                if (task == null || task.getStatus() == AsyncJob.Status.FINISHED) {
                    // Starts a new load only when there is no task or the last one is FINISHED, so
                    // repeated taps during a load start nothing extra.
                    task = new LoadStatisticsTask();
                    task.execute();
                }
            }
            break;
        }
        // Returns the superclass result even after handling refresh, rather than reporting the
        // item as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the options menu on every resume.
        setMenuVisibility(true);
    }

    /**
     * The result is the repository response, or null when the background step threw.
     */
    public class LoadStatisticsTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<StatisticsCounts>> {
        @Override
        public void onPreExecute() {
            // Runs before the background step; if the fragment has no view yet, the failure is
            // logged inside runShowProgress.
            runShowProgress();
        }

        @Override
        public ForumRepository.ApiResponse<StatisticsCounts> doInBackground(Void... params) {
            try {
                // accountSession is dereferenced here, so it must be non-null before any task runs. The
                // resulting exception is caught and ends as a null result.
                if (accountSession.statistics == null) {
                    // The session is loaded first only when it has no statistics. The
                    // accountSession field itself is not reassigned here.
                    appContext.forumManager.loadAccountSession(moduleId);
                }
                // Get statistics
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<StatisticsCounts> result) {
            // Is activity attached
            if (!isAdded()) return;

            // Show controls
            if (result != null && result.success && result.data != null) {
                // The default-locale DecimalFormat adds grouping, so in an English locale 12345
                // shows as "12,345".
                DecimalFormat format = new DecimalFormat();
                List<StatisticItem> items = new ArrayList<>();

                // Add items
                if (result.data.threads != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = format.format(result.data.threads);
                    items.add(item);
                }
                if (result.data.posts != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = format.format(result.data.posts);
                    items.add(item);
                }
                if (result.data.members != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = format.format(result.data.members);
                    items.add(item);
                }
                if (result.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = format.format(result.data.activeMembers);
                    items.add(item);
                }
                if (result.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = format.format(result.data.totalOnline);
                    items.add(item);
                }
                if (result.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = format.format(result.data.guestOnline);
                    items.add(item);
                }

                // Create statistics card
                if (items.size() > 0) {
                    final StatisticsCard card = new StatisticsCard(appContext);
                    card.setItems(items);
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(card);
                    } else {
                        // The first result attaches its card with setCard. Later reloads pass the
                        // new card to replaceCard on the same view instead.
                        statsCard.replaceCard(card);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Covers a thrown exception, an unsuccessful response and missing data. Only a
                // response with a non-empty message shows a toast; a null result shows nothing but
                // the empty view.
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null) {
                    String message = result.message;
                    if (message != null && message.length() > 0)
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }


            // End action
            runHideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Fades the progress bar out and hides it only when the fade ends. With no view it does
     * nothing, and a missing bar is caught and logged.
     */
    public final void runHideProgress() {
        try {
            if (this.getView() != null) {
                final ProgressBar progress = this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Shows the bar at once without animation. Unlike runHideProgress there is no null-view check,
     * so a missing view ends as a logged exception.
     */
    public final void runShowProgress() {
        try {
            final ProgressBar progress = this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Keeps the bar reference so it can be set to GONE after the fade-out finishes; setting it
     * earlier would cut the animation.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * setItems must be called before the card is displayed, because initChildren iterates items
     * and would fail on null.
     */
    public class StatisticsCard extends CardWithList {
        public List<StatisticItem> items;
        public List<ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        /**
         * Both row layouts must contain row_label, row_value and icon, which setupChildView looks
         * up and dereferences.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            // Only the title is set. iconUrl stays null, so the header icon view is hidden.
            HeaderCard header = new HeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        public class HeaderCard extends CardHeader {

            public HeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Every lookup is null-checked, so a header layout without the icon or title view
                // still renders.
                if (view == null) return;

                // Retrieve elements
                SimpleDraweeView card_header_ico = view.findViewById(R.id.card_header_ico);
                if (card_header_ico != null) {
                    // TextUtils.isEmpty is true for both null and "", so either hides the icon.
                    if (TextUtils.isEmpty(iconUrl)) {
                        card_header_ico.setVisibility(View.GONE);
                    } else {

                        try {
                            // Passing the old controller lets Fresco reuse it. Animated images do
                            // not start on their own.
                            card_header_ico.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                    .setAutoPlayAnimations(false)
                                    .setOldController(card_header_ico.getController())
                                    .build());
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }

                // Set title and color
                TextView title = view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // mTitle holds the text given to setTitle in initCardHeader.
                    title.setText(mTitle);
                    if (appContext.themeManager.isDarkTheme())
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    else
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));

                }
            }

            // Card variables
            public String iconUrl;
        }

        @Override
        public List<ListObject> initChildren() {
            // Builds a fresh row list on every call, one row for each item in order, all with the
            // same icon.
            rows = new ArrayList<ListObject>();

            // Scan items
            for (StatisticItem item : items) {
                StatisticRow row = new StatisticRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {

            TextView textviewLabel = convertView.findViewById(R.id.row_label);
            TextView textviewValue = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            //Retrieve (and cast) the correct row type
            StatisticRow row = (StatisticRow) object;

            textviewLabel.setText(row.label);
            // Shorten long values
            if (row.value.length() > 20)
                textviewValue.setText(row.value.substring(0, 19) + "...");
            else
                textviewValue.setText(row.value);

            icon.setImageResource(row.iconRes);
            // Tinting with the value's text colour makes the icon follow the theme's row colour.
            icon.setColorFilter(textviewValue.getCurrentTextColor());

            return convertView;
        }

        public void setItems(List<StatisticItem> items) {
            this.items = items;
            // Items are stored before init, since init builds the rows from them.
            init();
        }

        public class StatisticRow extends DefaultListObject {

            public StatisticRow(Card parentCard) {
                super(parentCard);
                // Every row gets its listener when it is constructed, so no row is created without
                // one.
                initClickListener();
            }

            // Shows the full value on click
            public final void initClickListener() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Retrieve statistic row
                        StatisticRow statisticRow = (StatisticRow) object;
                        // Shows the full value, which may be shortened in the row.
                        Toast.makeText(appContext, statisticRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

            /**
             * Copied from a StatisticItem in initChildren; value is the already formatted count.
             */
            public String label;
            public String value;
            public int iconRes;
        }
    }
}
