/*
 * Lists booking orders in the state stored in its arguments, loading them from OrderService on a
 * background task. onCreateView builds the views and triggers the first load, while
 * pull-to-refresh and onTabChanged trigger later loads. Each result replaces the whole list.
 * setType must be called before the first load, because the load reads the type back from the
 * arguments.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.BookOrder;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.List;

/**
 * The user's bookings in one state (setType: NO_ACCEPT, ACCEPT or OVER); pull down to reload.
 */
public class MyBookFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also marks that the view exists; refreshData does nothing while it is null.
     */
    private SwipeRefreshLayout swipe;
    private ArrayAdapter<String> adapter;

    /** Kept in the arguments, so a fragment that the manager restores keeps its type. */
    public void setType(String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_book, container, false);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.book_swipe);
        swipe.setOnRefreshListener(this);
        ListView list = (ListView) view.findViewById(R.id.book_list);
        // Starts empty, and rows are added as formatted strings when a load returns.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // Shown while the adapter has no rows, including before the first load finishes.
        list.setEmptyView(view.findViewById(R.id.book_empty));
        refreshData();
        return view;
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    public void onTabChanged() {
        refreshData();
    }

    /**
     * Reloads the list; before the view exists there is nothing to fill (onCreateView loads).
     */
    public void refreshData() {
        if (swipe == null) {
            return;
        }
        final OrderService orderService = ((AndroidApplication) getActivity().getApplication())
                .getService(OrderService.class);
        new ApiInvocationTask<String, List<BookOrder>>(getActivity()) {
            @Override
            protected List<BookOrder> doInBackgroundInternal(String... params) {
                // params[0] is the type taken from the arguments and passed to execute.
                return orderService.getBookOrders(params[0]);
            }

            @Override
            protected void onPostExecuteInternal(List<BookOrder> orders) {
                if (!isAdded()) {
                    return; // the page left its screen (closed or rotated) while loading
                }
                // Ends the pull-down spinner whether the load came from a pull or from code.
                swipe.setRefreshing(false);
                // Each load replaces the rows; an empty result shows the empty view.
                adapter.clear();
                for (BookOrder o : orders) {
                    // One line per order; bookType "repair" picks the repair label, and any other
                    // value picks the booking label.
                    adapter.add(getString(R.string.book_item_format, o.getStationName(),
                            getString("repair".equals(o.getBookType()) ? R.string.station_repair : R.string.station_book),
                            o.getBookTime(), o.getPlateNumber(), o.getNote()));
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                if (!isAdded()) {
                    return;
                }
                // On failure the old rows stay and only the spinner stops, with the message shown
                // as a toast.
                swipe.setRefreshing(false);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute(getArguments().getString("type"));
    }
}
