package com.prisavel.app.car.service;

/**
 * Traffic violation queries.
 */
public interface ViolationQueryService {
}
