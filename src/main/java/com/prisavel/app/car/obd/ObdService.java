package com.prisavel.app.car.obd;

/**
 * The link to the car's terminal over its Wi-Fi.
 */
public interface ObdService {
}
