/*
 * Reads two positions from the intent extras and writes the straight-line distance between them,
 * in kilometres, into a text view. It then draws both points and a segment between them on the map
 * fragment and fits the camera to them. Nothing is updated later, so the screen keeps showing the
 * positions it was started with.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.prisavel.app.car.R;

/**
 * The way to a station: the current position and the station on the map, joined by a line, and
 * the straight-line distance between them.
 */
public class ServiceNaviActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_navi);
        setTitle(R.string.title_service_navi);
        // Missing extras fall back to 0, so an absent coordinate puts that point at latitude or
        // longitude zero instead of failing.
        LatLng station = new LatLng(getIntent().getFloatExtra("lat", 0), getIntent().getFloatExtra("lon", 0));
        // The distance helper returns metres, which are divided by 1000 before formatting: 2350
        // metres reach the format string as 2.35.
        LatLng current = new LatLng(getIntent().getFloatExtra("currentLat", 0),
                getIntent().getFloatExtra("currentLon", 0));
        ((TextView) findViewById(R.id.navi_distance)).setText(getString(R.string.navi_distance_format,
                AMapUtils.calculateLineDistance(current, station) / 1000f));

        AMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.navi_map)).getMap();
        map.addMarker(new MarkerOptions().position(current).title(getString(R.string.my_position)));
        map.addMarker(new MarkerOptions().position(station)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_service)));
        map.addPolyline(new PolylineOptions().add(current, station));
        // Bounds built from just the two points frame both markers, with 50 pixels of padding so
        // neither marker sits on the map's edge.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().include(current).include(station).build(), 50));
    }
}
