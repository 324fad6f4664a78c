package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ServingStationService;

public class ServingStationServiceImpl implements ServingStationService {

    private final ApiInvoker invoker;

    public ServingStationServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
