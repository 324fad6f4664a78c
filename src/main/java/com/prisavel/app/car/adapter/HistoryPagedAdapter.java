/*
 * Loads items into a list widget one page at a time on demand and shows them in reverse of loading
 * order. A request starts when getCount is first called or when the scroll helper sees the last
 * row. handlePageMiss derives the next page number from the count held, records it, and asks the
 * OnPageMissListener, which must answer through feedPage. waitingForPageFeed blocks overlapping
 * requests until feedPage or notifyNoMorePages clears it, and a short page ends paging. Removals
 * shift page boundaries, so the next request re-fetches the current partial page and skips entries
 * already held. Subclasses supply row creation and binding.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.prisavel.app.car.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class HistoryPagedAdapter<Item> extends BaseAdapter {

    private final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Page numbers already passed to the listener. Asking again for one of these is reported as
     * reaching the last page instead.
     */
    private final HashSet<Integer> requestedPageMiss = new HashSet<Integer>();
    private final LayoutInflater inflater;

    private final int pageSize;

    private OnPageMissListener onPageMissListener;
    private OnLastPageListener onLastPageListener;

    private boolean hasLoadingView = false;
    private boolean areAllItemsShown = false;
    /**
     * True until the first request is made, so getCount starts the initial load only once per
     * reset.
     */
    private boolean firstPageMiss = true;
    private boolean hasItemRemoved = false;

    /**
     * Set while a request is outstanding; handlePageMiss does nothing until feedPage or
     * notifyNoMorePages clears it.
     */
    private boolean waitingForPageFeed = false;

    /**
     * How many entries of the re-requested page are already held after a removal. feedPage skips
     * that many leading items of the answer.
     */
    private int numHandledInPage = 0;

    public HistoryPagedAdapter(Context context, int pageSize) {
        super();

        inflater = LayoutInflater.from(context);
        this.pageSize = pageSize;
    }

    public void setOnPageMissListener(OnPageMissListener onPageMissListener) {
        this.onPageMissListener = onPageMissListener;
    }

    public OnPageMissListener getOnPageMissListener() {
        return onPageMissListener;
    }

    public OnLastPageListener getOnLastPageListener() {
        return onLastPageListener;
    }

    public void setOnLastPageListener(OnLastPageListener onLastPageListener) {
        this.onLastPageListener = onLastPageListener;
    }

    public void handlePageMiss() {
        if (!waitingForPageFeed) {
            firstPageMiss = false;
            if (onPageMissListener != null) {
                if (hasItemRemoved) {
                    handlePageMissWhenItemHasBeenRemoved();
                } else {
                    // Pages are 1-based and follow from the count held: with pageSize 20 and 40
                    // items loaded, this asks for page 3.
                    int page = items.size() / pageSize + 1;
                    if (!requestedPageMiss.contains(page)) {
                        waitingForPageFeed = true;
                        onPageMissListener.onPageMiss(page, pageSize);
                        requestedPageMiss.add(page);
                    } else if (onLastPageListener != null) {
                        onLastPageListener.onLastPage();
                    }
                }
            } else {
                // With no listener nothing can be loaded, so the list is marked complete.
                notifyNoMorePages();
            }
        }
    }

    /**
     * After removals, the loaded count no longer falls on page boundaries. Example with pageSize
     * 20: removing one of 40 items leaves 39, so page 2 is asked again and numHandledInPage
     * becomes 19. Pages 2, 3 and so on are dropped from requestedPageMiss until the first gap, so
     * they can be requested again.
     */
    private void handlePageMissWhenItemHasBeenRemoved() {
        int newRequestingPage = items.size() / pageSize + 1;
        for (int p = newRequestingPage; requestedPageMiss.contains(p); p++) {
            requestedPageMiss.remove(p);
        }
        numHandledInPage = items.size() % pageSize;
        hasItemRemoved = false;
        waitingForPageFeed = true;
        onPageMissListener.onPageMiss(newRequestingPage, pageSize);
    }

    /**
     * Receives the answer to the last onPageMiss. A null, empty or shorter-than-pageSize list ends
     * paging, while a full page only refreshes the widget so the next scroll can ask for more.
     */
    public void feedPage(List<Item> items) {
        if (hasItemRemoved) { // an item was removed meanwhile, so the page is requested again
            handlePageMissWhenItemHasBeenRemoved();
        } else {
            if (items != null && items.size() > 0) {
                // Continuing the example, page 2 comes back with 20 items, the first 19 are
                // already held, and only the last one is appended. If numHandledInPage exceeds the
                // page length, the else branch appends the whole page.
                if (numHandledInPage > 0 && numHandledInPage <= items.size()) {
                    this.items.addAll(items.subList(numHandledInPage, items.size()));  // skip the items of this page already held

                    numHandledInPage = 0;
                } else {
                    this.items.addAll(items);
                }
                // Compares the received page, not the appended count, so a full re-fetched page
                // keeps paging open.
                if (items.size() != pageSize) {
                    notifyNoMorePages();
                } else {
                    notifyDataSetChanged();
                }

            } else {
                notifyNoMorePages();
            }
            waitingForPageFeed = false;
        }
    }

    /**
     * Stops further requests from getCount and the scroll helper and releases any pending request.
     */
    public void notifyNoMorePages() {
        areAllItemsShown = true;
        waitingForPageFeed = false;
        notifyDataSetChanged();
    }

    public boolean areAllItemsShown() {
        return areAllItemsShown;
    }

    /**
     * Same as reset(true).
     */
    public void rest() {
        reset(true);
    }

    /**
     * Returns to the state before any load, so the next getCount call requests page 1 again.
     * Passing false skips the redraw.
     */
    public void reset(boolean notify) {
        items.clear();
        requestedPageMiss.clear();
        hasLoadingView = false;
        areAllItemsShown = false;
        firstPageMiss = true;
        hasItemRemoved = false;
        numHandledInPage = 0;

        waitingForPageFeed = false;

        if (notify) {
            notifyDataSetChanged();
        }
    }

    public int getItemCount() {
        return items.size();
    }


    /**
     * Returns the number of items loaded so far. Requests the first page if no page has been requested yet.
     */
    @Override
    public int getCount() {
        // handlePageMiss clears firstPageMiss, so this runs once per reset even though the widget
        // calls getCount often.
        if(!areAllItemsShown && firstPageMiss){
            handlePageMiss();
        }


        return items != null ? items.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Item getItem(int position) {
        // Positions count from the end of the backing list: with 5 items, position 0 returns
        // items[4], the last one added.
        return items.get(items.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.loading, parent, false);
            }
        } else {
            final Item item = getItem(position);
            if (convertView == null) {
                convertView = createView(inflater, parent);
            }
            bindView(convertView, item, position);
        }
        return convertView;
    }

    /**
     * Maps the display position to the backing index the same way getItem does. It flags the
     * removal so the next request re-fetches the partial page.
     */
    public void removeItemAt(int position) {
        if (position < items.size()) {
            hasItemRemoved = true;
            items.remove(items.size() - 1 - position);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes positions from largest to smallest, so the backing index for each smaller position
     * stays correct. Example: removing positions 1 and 3 from 5 items deletes backing index 1
     * first, then index 2, which held the original index 3.
     */
    public void removeItemsAt(List<Integer> positionList) {
        ArrayList<Integer> pos = new ArrayList<>(positionList);
        Collections.sort(pos);
        Collections.reverse(pos);

        Iterator<Integer> iter = pos.iterator();

        while (iter.hasNext()) {
            int i = iter.next();
            if (i < items.size()) {
                items.remove(items.size() - 1 - i);
                hasItemRemoved = true;
            }
        }


        // hasItemRemoved may already be true from an earlier removal, in which case the widget is
        // refreshed even if no position here was in range.
        if (hasItemRemoved) {
            notifyDataSetChanged();
        }
    }

    /**
     * Called only when no recycled view is passed in; bindView then runs on every getView, with
     * the reversed item.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    public abstract void bindView(View v, Item item, int position);

    @Override
    public boolean isEnabled(int position) {
        // Only rows backed by a loaded item are enabled.
        return (position < items.size());
    }


    /**
     * When the list is scrolled down, this listener gets notifications when list items are missing, eg. since there are
     * not enough items in the local cache.
     * The implementation can for example load more data from a database or a network backend asynchronously.
     */
    public static interface OnPageMissListener {

        /**
         * Called when a page of items is needed; the loaded items are passed back through {@link HistoryPagedAdapter#feedPage(List)}.
         *
         * @param page     the requested page, starting at 1 if there is no cache preloaded
         * @param pageSize the requested page size
         */
        public void onPageMiss(int page, int pageSize);
    }


    /**
     * Will be called when a page miss happens but the next page has already been requested
     */
    public static interface OnLastPageListener {

        public void onLastPage();
    }

    /**
     * Requests the next page whenever the last row is on screen. Repeated scroll callbacks are
     * absorbed by waitingForPageFeed and requestedPageMiss.
     */
    public static final class ListViewOnScrollListenerHelper implements AbsListView.OnScrollListener {
        private final HistoryPagedAdapter<?> adapter;

        public ListViewOnScrollListenerHelper(HistoryPagedAdapter<?> pagedAdapter) {
            super();
            adapter = pagedAdapter;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // ignore
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Also true for an empty list or one that fits entirely on screen, for example 0 + 0
            // == 0.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!adapter.areAllItemsShown()) {
                    adapter.handlePageMiss();
                }
            }
        }
    }

}
