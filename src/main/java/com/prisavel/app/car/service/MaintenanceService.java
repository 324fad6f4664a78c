package com.prisavel.app.car.service;

/**
 * Maintenance plans of a car.
 */
public interface MaintenanceService {
}
