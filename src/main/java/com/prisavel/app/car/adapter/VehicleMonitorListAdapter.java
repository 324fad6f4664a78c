/*
 * Adapter for the vehicle monitor list: each row shows a car's plate, device and SIM ids, location
 * and update time. Tapping a row starts VehicleMonitorMapActivity with that car's device id as
 * EXTRA_LOCATING_DEV_ID. setData swaps in a new list and refreshes; the list is held by reference.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.VehicleMonitorMapActivity;
import com.prisavel.app.car.entity.CarPositionInfo;

import java.util.List;

/**
 * Rows of the car list; a tap opens the map on that car.
 */
public class VehicleMonitorListAdapter extends BaseAdapter {

    private final Activity activity;
    private List<CarPositionInfo> data;

    public VehicleMonitorListAdapter(Activity activity, List<CarPositionInfo> data) {
        this.activity = activity;
        this.data = data;
    }

    public void setData(List<CarPositionInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CarPositionInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_vehicle_monitor, parent, false);
        }
        // Captured as final so the click listener below opens the car bound in this pass, even
        // when the row is recycled.
        final CarPositionInfo car = data.get(position);
        ((TextView) convertView.findViewById(R.id.plate_number)).setText(car.getPlateNumber());
        ((TextView) convertView.findViewById(R.id.device_and_sim)).setText(
                activity.getString(R.string.device_and_sim, car.getDeviceId(), car.getSimId()));
        ((TextView) convertView.findViewById(R.id.location)).setText(activity.getString(R.string.car_location, car.getLocation()));
        ((TextView) convertView.findViewById(R.id.update_time)).setText(activity.getString(R.string.update_time, car.getUpdateTime()));
        // Replaced on every bind; otherwise a recycled row would keep opening the car it showed
        // before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, VehicleMonitorMapActivity.class)
                        .putExtra(VehicleMonitorMapActivity.EXTRA_LOCATING_DEV_ID, car.getDeviceId()));
            }
        });
        return convertView;
    }
}
