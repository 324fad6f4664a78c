package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.CarDriveReportService;

public class CarDriveReportServiceImpl implements CarDriveReportService {

    private final ApiInvoker invoker;

    public CarDriveReportServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
