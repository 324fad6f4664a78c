/*
 * List adapter that loads its rows page by page on demand. Counting an empty list, or showing the
 * last row, calls handlePageMiss, which asks the listener for the next page number. The caller
 * answers later through feedPage, which appends the rows and decides whether more pages exist.
 * waitingForPageFeed keeps at most one request outstanding, and reset clears everything so the
 * next count starts again at page 1. Subclasses supply row views through createView and bindView.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The forward-order twin of HistoryPagedAdapter: the first page is asked for when the list is first
 * counted, the next one when its last row is shown, until a page comes back short.
 */
public abstract class PagedAdapter<T> extends BaseAdapter {

    private final ArrayList<T> items = new ArrayList<T>();
    private final LayoutInflater inflater;
    private final int pageSize;
    private HistoryPagedAdapter.OnPageMissListener onPageMissListener;
    /**
     * True from a page request until feedPage or reset.
     */
    private boolean waitingForPageFeed;
    /**
     * Set once a short or null page arrives; it stops further requests until reset.
     */
    private boolean areAllItemsShown;

    public PagedAdapter(Context context, int pageSize) {
        inflater = LayoutInflater.from(context);
        this.pageSize = pageSize;
    }

    public void setOnPageMissListener(HistoryPagedAdapter.OnPageMissListener onPageMissListener) {
        this.onPageMissListener = onPageMissListener;
    }

    private void handlePageMiss() {
        if (!waitingForPageFeed && !areAllItemsShown && onPageMissListener != null) {
            waitingForPageFeed = true;
            // Pages are numbered from 1: with pageSize 20 and 40 rows held, page 40 / 20 + 1 = 3
            // is requested.
            onPageMissListener.onPageMiss(items.size() / pageSize + 1, pageSize);
        }
    }

    /**
     * A page shorter than the page size (or null, after a failure) is the last one.
     */
    public void feedPage(List<T> page) {
        if (page != null) {
            items.addAll(page);
        }
        // A full page means more may follow. An empty list after a failed first page also stops
        // loading, so getCount will not ask again until reset.
        areAllItemsShown = page == null || page.size() < pageSize;
        waitingForPageFeed = false;
        notifyDataSetChanged();
    }

    public void reset(boolean notify) {
        items.clear();
        waitingForPageFeed = false;
        areAllItemsShown = false;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (items.isEmpty()) {
            // Only an empty list triggers the first request here; later pages are asked for from
            // getView.
            handlePageMiss();
        }
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == items.size() - 1) {
            handlePageMiss();
        }
        if (convertView == null) {
            convertView = createView(inflater, parent);
        }
        bindView(convertView, getItem(position), position);
        return convertView;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    public abstract void bindView(View v, T item, int position);
}
