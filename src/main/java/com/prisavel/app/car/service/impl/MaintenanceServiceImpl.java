package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.MaintenanceService;

public class MaintenanceServiceImpl implements MaintenanceService {

    private final ApiInvoker invoker;

    public MaintenanceServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
