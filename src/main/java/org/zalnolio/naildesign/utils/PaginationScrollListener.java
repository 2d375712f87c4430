/*
 * Calls loadMoreItems during a scroll once the last item of a LinearLayoutManager list is on
 * screen, unless the subclass reports that it is already loading or on the last page.
 */
package org.zalnolio.naildesign.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;
    private long lastTime;


    /**
     * Supports only LinearLayoutManager.
     */
    protected PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        lastTime = System.currentTimeMillis();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if (!isLoading() && !isLastPage()) {
            // Example: 10 visible items starting at position 90 of 100 gives 100 >= 100, so a load
            // starts. An empty list reports -1 as its first position, and a single-item list never
            // triggers a load.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0
                    && totalItemCount != 1) {
                loadMoreItems();
            }
        }
    }

    /**
     * onScrolled calls this on every scroll event while the end of the list is visible, so repeat
     * calls stop only once isLoading returns true.
     */
    protected abstract void loadMoreItems();

    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
