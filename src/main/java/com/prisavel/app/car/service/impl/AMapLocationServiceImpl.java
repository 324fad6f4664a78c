/*
 * Network-only location through the AMap SDK, with GPS switched off. The listener unregisters
 * itself on the first fix or on provider loss, so each request ends with one callback to the
 * caller. A fix is stored in the volatile lastLocation, since SDK callbacks and readers may run on
 * different threads. A RuntimeException from the request becomes onFailedLocating posted to the
 * main thread, keeping the interface's main-thread rule for that path.
 */
package com.prisavel.app.car.service.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.prisavel.app.car.service.LocationService;

public class AMapLocationServiceImpl implements LocationService {

    private final Context context;

    private volatile Location lastLocation;

    public AMapLocationServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void getCoarseLocation(final OnLocationUpdateListener listener) {
        final LocationManagerProxy proxy = LocationManagerProxy.getInstance(context);
        // With GPS off, the position comes from the "lbs" network provider requested below, which
        // keeps it coarse.
        proxy.setGpsEnable(false);
        try {
            proxy.requestLocationData("lbs", -1, 10, new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Unregisters first so that later updates cannot call the listener again for
                    // the same request.
                    proxy.removeUpdates(this);
                    Location location = new Location();
                    location.latitude = aMapLocation.getLatitude();
                    location.longitude = aMapLocation.getLongitude();
                    location.province = aMapLocation.getProvince();
                    location.city = aMapLocation.getCity();
                    lastLocation = location;
                    listener.onLocated(location);
                }

                // Callbacks with a plain android Location are ignored; only the AMapLocation
                // overload above delivers a result.
                @Override
                public void onLocationChanged(android.location.Location location) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // Losing the provider ends the request as a failure, after unregistering.
                    proxy.removeUpdates(this);
                    listener.onFailedLocating();
                }
            });
        } catch (RuntimeException e) {
            // No location provider, or no permission to use it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedLocating();
                }
            });
        }
    }
}
