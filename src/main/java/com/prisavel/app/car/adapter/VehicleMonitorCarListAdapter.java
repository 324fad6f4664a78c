/*
 * Multiple-choice list of cars whose checked state is a set of device ids rather than state held
 * by the list view. The adapter changes the very set passed in, so the caller sees every toggle
 * and selectAll, while getSelectedDeviceIds hands out a snapshot. The filter replaces only the
 * shown list with matches drawn from the unchanged full list, so clearing the text brings back
 * every car and selections outlive filtering.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.prisavel.app.car.entity.CarPositionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cars with a check mark each; the filter keeps those whose plate or device id holds the text.
 */
public class VehicleMonitorCarListAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<CarPositionInfo> all;
    /**
     * Either the full list or the latest filter result; getCount, getItem and getView all read
     * from it.
     */
    private List<CarPositionInfo> shown;
    private final Set<String> selected;

    public VehicleMonitorCarListAdapter(Context context, List<CarPositionInfo> all, Set<String> selected) {
        this.context = context;
        this.all = all;
        this.shown = all;
        this.selected = selected;
    }

    public Set<String> getSelectedDeviceIds() {
        // A copy, so later taps do not change what the caller already holds.
        return new HashSet<String>(selected);
    }

    public void selectAll() {
        // Adds only the cars now shown, so with a filter active the hidden cars keep their state.
        for (CarPositionInfo c : shown) {
            selected.add(c.getDeviceId());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public CarPositionInfo getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final CarPositionInfo car = shown.get(position);
        final CheckedTextView text = (CheckedTextView) convertView;
        text.setText(car.getPlateNumber());
        text.setChecked(selected.contains(car.getDeviceId()));
        // Set again on every bind because rows are recycled and must toggle the car bound in this
        // pass.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the id was absent, so one tap checks an unchecked car
                // and unchecks a checked one.
                if (!selected.remove(car.getDeviceId())) {
                    selected.add(car.getDeviceId());
                }
                text.setChecked(selected.contains(car.getDeviceId()));
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching ignores case by upper-casing both sides with a fixed locale; null or
                // empty text matches every car, since every string contains "".
                String key = constraint == null ? "" : constraint.toString().toUpperCase(Locale.US);
                List<CarPositionInfo> found = new ArrayList<CarPositionInfo>();
                for (CarPositionInfo c : all) {
                    // Example: the text "ab12" becomes "AB12" and matches the plate "XAB123".
                    if (c.getPlateNumber().toUpperCase(Locale.US).contains(key) || c.getDeviceId().toUpperCase(Locale.US).contains(key)) {
                        found.add(c);
                    }
                }
                FilterResults r = new FilterResults();
                r.values = found;
                r.count = found.size();
                return r;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<CarPositionInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
