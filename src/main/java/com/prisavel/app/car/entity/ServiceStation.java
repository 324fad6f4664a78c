/*
 * Describes one service station with its location, region, service details and phone numbers,
 * read-only once filled, and derives how far it lies from a given point using AMap's straight-line
 * distance.
 */
package com.prisavel.app.car.entity;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;

import java.util.List;

/**
 * A service station. Its fields are filled from the API's JSON through the getters' names.
 */
public class ServiceStation {

    private String code;
    private String name;
    private float latitude;
    private float longitude;
    private String address;
    private String province;
    private String city;
    private String area;
    private String scope;
    private String core;
    private String level;
    /**
     * May be null or empty when the station lists no phones; check hasTeles before iterating.
     */
    private List<Telephone> teles;

    public static class Telephone {
        private String regionNum;
        private String teleNum;

        public String getRegionNum() {
            return regionNum;
        }

        public String getTeleNum() {
            return teleNum;
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getScope() {
        return scope;
    }

    public String getCore() {
        return core;
    }

    public String getLevel() {
        return level;
    }

    public List<Telephone> getTeles() {
        return teles;
    }

    /**
     * True only for a non-null list with at least one entry.
     */
    public boolean hasTeles() {
        return teles != null && !teles.isEmpty();
    }

    /**
     * Straight-line distance in km from the given position (longitude first).
     */
    public float getDistance(float lng, float lat) {
        // LatLng takes latitude first, so the arguments are swapped from this method's order;
        // AMapUtils returns meters, which are divided here into km, so 2500 m gives 2.5.
        return AMapUtils.calculateLineDistance(new LatLng(lat, lng), new LatLng(latitude, longitude)) / 1000f;
    }
}
