/*
 * Lists hotspots for linking an OBD terminal: scanned ones in range and name-only ones out of
 * range, with one tapped row tracked as the selection. A row is marked unbound when its name, with
 * double quotes removed, matches no device id among the keys of roles.
 * getCurrentConnectHotPointName returns the selected name, or the fixed unbound label in lock mode
 * when no device matches. The list is held by reference and selected is a position in it, so the
 * caller must keep the two in step.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.CarObdLinkActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;

import java.util.List;
import java.util.Map;

/**
 * Terminal hotspots in range and bound devices out of range; a tap makes a row the current choice.
 * In lock mode a terminal that is none of the user's devices is named "未绑定".
 */
public class WifiListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<HotPoint> hotPoints;
    private final Map<Device, Account.Role> roles;
    private final String type;
    /**
     * Position of the tapped row, or -1 before any tap.
     */
    private int selected = -1;

    public WifiListAdapter(Activity activity, List<HotPoint> hotPoints, Map<Device, Account.Role> roles, String type) {
        this.activity = activity;
        this.hotPoints = hotPoints;
        this.roles = roles;
        this.type = type;
    }

    public String getCurrentConnectHotPointName() {
        if (selected < 0) {
            return null;
        }
        String name = hotPoints.get(selected).name;
        // Only lock mode swaps in the label; other types return the raw name even when it is
        // unbound.
        if (CarObdLinkActivity.TYPE_LOCK.equals(type) && bound(name) == null) {
            return "未绑定";
        }
        return name;
    }

    private Account.Role bound(String name) {
        for (Map.Entry<Device, Account.Role> e : roles.entrySet()) {
            // Runs a linear scan on every call, including from getView for each row. Quotes are
            // stripped only from the name, so "\"ABC\"" matches device id ABC, while device ids
            // are compared as stored.
            if (name.replaceAll("\"", "").equals(e.getKey().getDeviceId())) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return hotPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return hotPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HotPoint p = hotPoints.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.name.replaceAll("\"", ""));
        String state = activity.getString(p.inRange ? R.string.obd_in_range : R.string.obd_out_of_range);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                state + (bound(p.name) == null ? "  " + activity.getString(R.string.obd_unbound) : ""));
        // The selected row gets an opaque highlight color; 0 clears it to transparent, which
        // recycled rows need.
        convertView.setBackgroundColor(position == selected ? 0xFFBBDEFB : 0);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only records the position; notifyDataSetChanged then redraws every row so the
                // old row loses its highlight.
                selected = position;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public static class HotPoint {
        final String name;
        final boolean inRange;

        /**
         * A scan result counts as in range, with its SSID as the name.
         */
        public HotPoint(ScanResult result) {
            name = result.SSID;
            inRange = true;
        }

        /**
         * A point built from a name alone is shown as out of range.
         */
        public HotPoint(String name) {
            this.name = name;
            inRange = false;
        }
    }
}
