package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.RankInfo;

import java.util.List;

/**
 * Driving reports of a car over a date range.
 */
public interface CarDriveReportService {

    /**
     * One report per day from from to to (yyyy-MM-dd, both included), oldest first.
     */
    List<CarDriveReport> getDriveReportData(String accountNum, String deviceId, String from, String to);

    /**
     * The car's standing among all cars on the day (yyyy-MM-dd).
     */
    RankInfo getRankInfo(String deviceId, String date);
}
