package com.prisavel.app.car.service;

import java.util.List;

/**
 * Car diagnosis.
 */
public interface DiagnoseService {

    /**
     * The stored diagnoses of the device, newest first, each as "date content".
     */
    List<String> getHistory(String deviceId);
}
