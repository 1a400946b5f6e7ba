/*
 * Binds FeedItem rows for the article lists. getItemViewType picks a type from the row's nullness,
 * position and enclosure. onCreateViewHolder builds a Space, an empty FrameLayout or an inflated
 * row for that type. onBindViewHolder fills placeholders with an ad view from AdProvider and hands
 * articles to ItemHolder.bind. The backing list is not copied: addItems and removeItem change it
 * in place with the matching notify calls, setItems swaps it, and resumed decides whether ads may
 * be created.
 */
package app.feed.ui.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdProvider;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.offline.Download;
import com.ksa.news_today.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Rows of an article list. Null rows are the header (position 0, room for the app bar) and the
 * placeholders that FeedItemListFragment spaces between the articles. View types: -2 header, -1 placeholder, 0 an
 * article with an enclosure in the alternative layout (when the list has one), 1 an article. The
 * list's span lookup gives -2, -1 and 0 the full row.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ItemHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_PLACEHOLDER = -1;
    /**
     * Used only when altLayoutId is not -1.
     */
    public static final int TYPE_MEDIA = 0;
    public static final int TYPE_ITEM = 1;

    private final ApplicationContext appContext;
    /**
     * Because addItems and removeItem change this list in place, any list handed in must be
     * modifiable.
     */
    private List<FeedItem> items;
    private final int itemLayoutId;
    private final int altLayoutId;
    private final int spacing;
    private final boolean gridCells;
    private final boolean showSummary;
    private final AdProvider adProvider;
    /**
     * Starts true, so ads fill placeholders before any setResumed call.
     */
    private boolean resumed = true;

    /**
     * @param altLayoutId row layout of articles with an enclosure, or -1 for none
     * @param spacing     margin around each row, in px
     * @param gridCells   small grid cells: the date is left out
     * @param showSummary rows show the summary
     * The module, the feed and module tables, the layout name and the span count (columns + 1) that the list
     * hands over are not needed to draw the rows.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int itemLayoutId, int altLayoutId, int spacing, boolean gridCells,
                           boolean showSummary, String layoutName, AdProvider adProvider, int spanCount) {
        this.appContext = appContext;
        // Without a list (a preview that found no feed) only the header row is left.
        this.items = items != null ? items : new ArrayList<FeedItem>(Collections.singletonList(null));
        this.itemLayoutId = itemLayoutId;
        this.altLayoutId = altLayoutId;
        this.spacing = spacing;
        this.gridCells = gridCells;
        this.showSummary = showSummary;
        this.adProvider = adProvider;
    }

    public FeedItem getItem(int position) {
        // An out-of-range position gives null, so its view type falls to header or placeholder.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        // The caller's list becomes the backing list, and every row is redrawn.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // The start index is the old size. For example, 20 rows plus 10 new ones notify the range
        // starting at 20 with count 10.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, and only the first match is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Placeholders are filled only while the list is resumed; resuming redraws the rows.
     */
    public void setResumed(boolean resumed) {
        // wasPaused is read before the field changes. Only a paused-to-resumed change triggers a
        // redraw, so placeholders left empty while paused get their ad on rebind, and a second
        // setResumed(true) does nothing.
        boolean wasPaused = !this.resumed;
        this.resumed = resumed;
        if (resumed && wasPaused) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            // Only position 0 is the header. For [null, a, null, b] the types are -2, 1, -1, 1, or
            // 0 for an article with an enclosure when there is an alternative layout.
            return position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
        }
        if (altLayoutId != -1 && item.getEnclosureLink() != null) {
            return TYPE_MEDIA;
        }
        return TYPE_ITEM;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Room for the app bar that lies over the top of the list.
            TypedValue actionBarSize = new TypedValue();
            // The attribute resolves to a dimension, which is converted to pixels; for example,
            // 56dp at density 3 gives 168 px.
            parent.getContext().getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
            Space header = new Space(parent.getContext());
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    TypedValue.complexToDimensionPixelSize(actionBarSize.data, parent.getResources().getDisplayMetrics())));
            return new ItemHolder(header);
        }
        if (viewType == TYPE_PLACEHOLDER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Placeholders get the same margin as article rows, so the gaps stay even.
            params.setMargins(spacing, spacing, spacing, spacing);
            frame.setLayoutParams(params);
            return new ItemHolder(frame);
        }
        int layoutId = viewType == TYPE_MEDIA ? altLayoutId : itemLayoutId;
        // Inflating against the parent without attaching gives RecyclerView.LayoutParams, which
        // are margin params, so the margin cast on the next line holds.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
        // The card layouts are drawn light; the dark theme darkens their background.
        int cardDark = appContext.getResources().getColor(R.color.feeditem_card_dark);
        // A CardView takes the color through setCardBackgroundColor because it draws its own
        // background. Other views are recolored only if they have a background, so transparent
        // rows stay transparent.
        if (view instanceof CardView && appContext.themeManager.isDarkTheme()) {
            ((CardView) view).setCardBackgroundColor(cardDark);
        } else if (view.getBackground() != null && appContext.themeManager.isDarkTheme()) {
            view.setBackgroundColor(cardDark);
        }
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The type is recomputed from the current row, so it always matches the holder that was
        // created for this position.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            return;
        }
        if (viewType == TYPE_PLACEHOLDER) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // An ad is added only to an empty frame, so a recycled placeholder keeps its first ad.
            // A frame stays empty while paused or without an AdProvider.
            if (resumed && frame.getChildCount() == 0 && adProvider != null) {
                frame.addView(adProvider.createAdView());
            }
            return;
        }
        holder.bind(getItem(position));
    }

    /**
     * Header and placeholder holders use this class too; their lookups return null, and bind is
     * never called for them. Article layouts must contain every view here except summary, which is
     * null-checked.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;
        final TextView feedTitle;
        final TextView date;
        final TextView unread;
        final TextView star;
        final TextView download;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            summary = view.findViewById(R.id.feeditem_summary);
            feedTitle = view.findViewById(R.id.feeditem_feed_title);
            date = view.findViewById(R.id.feeditem_date);
            unread = view.findViewById(R.id.feeditem_unread);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
        }

        void bind(FeedItem item) {
            boolean dark = appContext.themeManager.isDarkTheme();
            int metaColor = appContext.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);

            title.setText(item.getTitle());
            title.setTextColor(appContext.getResources().getColor(dark ? R.color.feeditem_title_dark : R.color.feeditem_title_light));
            // Read articles are drawn at 60% opacity, and their unread marker is hidden.
            title.setAlpha(item.getIsRead() ? 0.6f : 1f);
            if (summary != null) {
                String text = item.getSummary();
                // The text is set even when the view is hidden, so a rebound row never shows stale
                // text.
                summary.setVisibility(showSummary && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
                // fromHtml decodes any entities or markup left in the summary before it is
                // trimmed.
                summary.setText(TextUtils.isEmpty(text) ? "" : Html.fromHtml(text).toString().trim());
                summary.setTextColor(metaColor);
            }

            Feed feed = item.getFeed();
            feedTitle.setText(feed == null ? "" : feed.getTitle());
            feedTitle.setTextColor(metaColor);
            // The date is formatted in the device's medium style; it is empty when the article has
            // no date and hidden in grid cells.
            date.setText(item.getPubDate() == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.getPubDate()));
            date.setTextColor(metaColor);
            date.setVisibility(gridCells ? View.GONE : View.VISIBLE);
            unread.setVisibility(item.getIsRead() ? View.GONE : View.VISIBLE);
            star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

            // A null state hides the label; the -1 and -2 values from prepareFeedItems fall to
            // null.
            String state = downloadText(item);
            download.setText(state);
            download.setTextColor(metaColor);
            download.setVisibility(state == null ? View.GONE : View.VISIBLE);

            // What this row shows of the player; updateVisibleItemStates compares against it.
            item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
            item.playState = appContext.playState;
        }

        private String downloadText(FeedItem item) {
            switch (item.DownloadState) {
                case Download.STATE_COMPLETED:
                    return appContext.getString(R.string.downloaded);
                case Download.STATE_DOWNLOADING:
                    // The percent is clamped at 0 because ExoPlayer reports a negative value when
                    // it is unknown, and then rounded; for example, 42.6 becomes 43%.
                    return appContext.getString(R.string.downloading) + " " + Math.round(Math.max(0f, item.PercentDownloaded)) + "%";
                case Download.STATE_QUEUED:
                // A restarting download is shown as queued.
                case Download.STATE_RESTARTING:
                    return appContext.getString(R.string.download_queued);
                case Download.STATE_STOPPED:
                    return appContext.getString(R.string.download_paused);
                case Download.STATE_FAILED:
                    return appContext.getString(R.string.download_failed);
                default:
                    return null;
            }
        }
    }
}
