/*
 * Finds service stations near a point or by keyword, mapping each returned item onto
 * ServiceStation. It can also sort a list by distance from the current position.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.ServingStationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServingStationServiceImpl implements ServingStationService {

    private final ApiInvoker invoker;

    public ServingStationServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * Shared by both searches: a null result gives an empty list, and one item that fails to map
     * aborts the whole list with an IllegalStateException.
     */
    private static List<ServiceStation> stations(JsonNode node) {
        List<ServiceStation> list = new ArrayList<ServiceStation>();
        if (node != null) {
            for (JsonNode item : node) {
                try {
                    list.add(ObjectMapperHelper.getObjectMapper().treeToValue(item, ServiceStation.class));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }

    @Override
    public List<ServiceStation> searchStationNearly(float longitude, float latitude) {
        return stations(invoker.invoke("telematicsBizAction.searchStationNearly", "longitude", longitude,
                "latitude", latitude));
    }

    @Override
    public List<ServiceStation> searchStationByKey(String key) {
        return stations(invoker.invoke("telematicsBizAction.searchStationByKey", "key", key));
    }

    @Override
    public void sortByDistanceWithCurrent(List<ServiceStation> stations, final float curLong, final float curLat) {
        // A value of -1 in either coordinate marks an unknown position, so the list is left in its
        // current order.
        if (stations == null || curLong == -1 || curLat == -1) {
            return;
        }
        // Sorts in place, nearest first: for example, distances 3.0 and 1.5 put the 1.5 station
        // first. getDistance runs on every comparison, not once per station.
        Collections.sort(stations, new Comparator<ServiceStation>() {
            @Override
            public int compare(ServiceStation a, ServiceStation b) {
                return Float.compare(a.getDistance(curLong, curLat), b.getDistance(curLong, curLat));
            }
        });
    }
}
