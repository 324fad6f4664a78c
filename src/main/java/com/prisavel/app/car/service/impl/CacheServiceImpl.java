/*
 * Implements CacheService with no state and no methods of its own.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.service.CacheService;

public class CacheServiceImpl implements CacheService {

    public CacheServiceImpl() {
    }
}
