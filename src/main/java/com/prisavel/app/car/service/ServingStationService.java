/*
 * Interface for finding service stations by position or keyword, and for ordering a list by
 * distance from the current position.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ServiceStation;

import java.util.List;

/**
 * Service stations.
 */
public interface ServingStationService {

    /**
     * Longitude comes before latitude here.
     */
    List<ServiceStation> searchStationNearly(float longitude, float latitude);

    List<ServiceStation> searchStationByKey(String key);

    /**
     * Sorts the list in place, nearest first. A null list, or a position of -1 (not known), is
     * left as it is.
     */
    void sortByDistanceWithCurrent(List<ServiceStation> stations, float curLong, float curLat);
}
