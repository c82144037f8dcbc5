/*
 * Watches a RecyclerView's scrolling and calls onLoadMore with the next page number when the last
 * item comes into view. The loading flag allows one call per load and is cleared only once the
 * adapter's item count grows; loadFailed rolls the page back.
 */
package com.priratra.mozhao.widgets;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Fires when the last item is visible: 20 items, 5 children and first visible 15 give 20 -
        // 5 = 15 <= 15, so page 1 is asked for.
        if (!loading && ((totalItemCount - visibleItemCount) <= firstVisibleItem)) {
            currentPage++;
            // Set first, so that a load that fails at once can clear it again.
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * Called when the page last asked for did not arrive, so that the next scroll asks for it
     * again.
     */
    public void loadFailed() {
        currentPage--;
        loading = false;
    }

    public abstract void onLoadMore(int currentPage);
}
