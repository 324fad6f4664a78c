package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.DiagnoseService;

public class DiagnoseServiceImpl implements DiagnoseService {

    private final ApiInvoker invoker;

    public DiagnoseServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
