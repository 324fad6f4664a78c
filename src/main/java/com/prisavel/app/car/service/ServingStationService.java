package com.prisavel.app.car.service;

/**
 * Service stations.
 */
public interface ServingStationService {
}
