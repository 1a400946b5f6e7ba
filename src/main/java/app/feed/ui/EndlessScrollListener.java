/*
 * previousTotalItemCount and loading form a latch. onLoadMore sets loading, and only a later
 * onScrolled that sees more rows than the recorded count clears it. A list that shrinks, or a call
 * to reset, brings the page count back to 0. onLoadMore gets the page number, counting from 1
 * after each restart.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the last visible row comes within a few rows of the end of the list. It
 * waits for the list to grow before it asks again, so a page that adds nothing ends the paging.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first scroll only records the row count before any threshold check.
     */
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list was replaced by a shorter one: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // A list emptied to zero rows waits for rows to arrive. A shorter list that still has
            // rows can ask for a page on this same pass.
            loading = totalItemCount == 0;
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // findLastVisibleItemPosition is -1 when nothing is laid out. For example, with 30 rows
        // and the last visible at position 25, 25 + 5 >= 30 asks for the next page.
        if (!loading && lastVisibleItemPosition >= 0
                && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
