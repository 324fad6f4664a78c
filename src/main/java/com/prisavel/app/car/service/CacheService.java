package com.prisavel.app.car.service;

/**
 * Local cache of app data.
 */
public interface CacheService {
}
