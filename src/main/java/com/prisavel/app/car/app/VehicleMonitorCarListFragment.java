/*
 * Lets the user tick which cars to show, from a full list passed in as fragment arguments, with a
 * text filter over that list. The selected device ids live in one set shared with the adapter, so
 * ticks, saved state and restored state all act on the same object. Confirm clears the filter and
 * hands the adapter's selection to the host activity, which must implement
 * OnCarListConfirmedListener. When nothing was ticked, it then re-selects every car.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.VehicleMonitorCarListAdapter;
import com.prisavel.app.car.entity.CarPositionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehicleMonitorCarListFragment extends Fragment {

    private static final String ARG_FULL_LIST = "full.list";
    private static final String ARG_SELECTED_LIST = "selected.list";

    private ListView carList;
    private View confirm;
    private EditText filterText;
    private View search;

    private Set<String> selected;
    private VehicleMonitorCarListAdapter carListAdapter;
    private OnCarListConfirmedListener listener;

    /**
     * Copies both collections into the arguments bundle; as a side effect it also turns on
     * FragmentManager debug logging, a static switch for the whole app.
     */
    public static VehicleMonitorCarListFragment createInstance(List<CarPositionInfo> allCars,
                    Set<String> selected) {
        FragmentManager.enableDebugLogging(true);
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FULL_LIST, new ArrayList<>(allCars));
        args.putStringArrayList(ARG_SELECTED_LIST, new ArrayList<>(selected));
        VehicleMonitorCarListFragment frag = new VehicleMonitorCarListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                    ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_monitor_car_list,
                        container, false);
        carList = (ListView) v.findViewById(R.id.cars_list);
        confirm = v.findViewById(R.id.confirm);
        filterText = (EditText) v.findViewById(R.id.search_text);
        search = v.findViewById(R.id.search);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selected != null) {
            outState.putStringArrayList("selected", new ArrayList<String>(selected));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> selectedIds = savedInstanceState.getStringArrayList("selected");
            if (selectedIds != null) {
                // Refilled in place: the adapter built in onViewCreated holds this set.
                this.selected.clear();
                this.selected.addAll(selectedIds);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        List<CarPositionInfo> fullList = args.getParcelableArrayList(ARG_FULL_LIST);
        // Built from the arguments only once; when the view is recreated in the same fragment
        // instance, the existing set with its current ticks is kept.
        if (selected == null) {
            selected = new HashSet<String>(args.getStringArrayList(ARG_SELECTED_LIST));
        }
        carListAdapter = new VehicleMonitorCarListAdapter(getActivity(), fullList, selected);
        carList.setAdapter(carListAdapter);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
                // 重置过滤条件
                carListAdapter.getFilter().filter("");
                Set<String> selected = carListAdapter.getSelectedDeviceIds();
                listener.onCarListConfirmed(selected);
                // The listener has already been called with the empty set before selectAll runs.
                if (selected.size() == 0) {
                    carListAdapter.selectAll();
                }
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters with the field text as typed, without trimming.
                carListAdapter.getFilter().filter(filterText.getText());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host activity that does not implement the interface fails here with
        // ClassCastException; listener stays null until this runs.
        listener = (OnCarListConfirmedListener) getActivity();
    }

    public interface OnCarListConfirmedListener {
        public void onCarListConfirmed(Set<String> selectedDeviceIds);
    }
}
