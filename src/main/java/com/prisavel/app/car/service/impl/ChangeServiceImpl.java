package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ChangeService;

public class ChangeServiceImpl implements ChangeService {

    private final ApiInvoker invoker;

    public ChangeServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
