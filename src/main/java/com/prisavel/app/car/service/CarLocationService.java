/*
 * Declares location queries for a user's cars: a device's track over a date range, one device's
 * current location by CDevCde, and positions of all the user's cars.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.entity.CarTrack;

import java.util.Date;
import java.util.List;

public interface CarLocationService {

    /**
     * Track for one device between startDate and endDate.
     */
    List<CarTrack> getCarTrack(Account user, String CDevCde, Date startDate, Date endDate);

    CarLocation getCarLocation(Account user, String CDevCde);
    
    List<CarPositionInfo> listCarsPosition(Account user);
}
