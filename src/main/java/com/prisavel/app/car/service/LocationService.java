/*
 * Interface for the device's position. getCoarseLocation reports each request through one of the
 * listener's two callbacks. getLastLocation gives the Location kept from the last successful
 * request.
 */
package com.prisavel.app.car.service;

/**
 * The device's own position.
 */
public interface LocationService {

    /**
     * The last position found, or null.
     */
    Location getLastLocation();

    /**
     * Finds the position from the network; the listener is called on the main thread.
     */
    void getCoarseLocation(OnLocationUpdateListener listener);

    class Location {
        public double latitude;
        public double longitude;
        public String province;
        public String city;
    }

    interface OnLocationUpdateListener {
        void onLocated(Location location);

        void onFailedLocating();
    }
}
