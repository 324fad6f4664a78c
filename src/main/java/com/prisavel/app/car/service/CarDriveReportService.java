package com.prisavel.app.car.service;

/**
 * Driving reports of a car over a date range.
 */
public interface CarDriveReportService {
}
