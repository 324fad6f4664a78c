/*
 * Interface: weatherquery fetches a city's forecast, weatherqueryCache returns the kept one, and
 * clearCache drops it.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.WeatherForm;

/**
 * Five-day weather of a city, cached for the day.
 */
public interface WeatherQueryManageService {

    WeatherForm[] weatherquery(String cityId);

    void clearCache();

    WeatherForm[] weatherqueryCache();
}
