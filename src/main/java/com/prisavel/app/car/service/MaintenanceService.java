package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.MaintainInfo;

/**
 * Maintenance plans of a car.
 */
public interface MaintenanceService {

    /**
     * The car's maintenance baseline: total mileage, last maintenance mileage and date, purchase date.
     */
    Car queryMaintain(String deviceId);

    /**
     * The next maintenance worked out from the baseline.
     */
    MaintainInfo getMaintainDetail(String accountNum, String deviceId);
}
