package com.prisavel.app.car.service;

/**
 * The device's own position.
 */
public interface LocationService {
}
