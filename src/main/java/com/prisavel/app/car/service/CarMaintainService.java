package com.prisavel.app.car.service;

/**
 * Car maintenance records.
 */
public interface CarMaintainService {
}
