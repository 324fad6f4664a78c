package com.prisavel.app.car.service;

/**
 * Car diagnosis.
 */
public interface DiagnoseService {
}
