package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.LeaveMsgService;

public class LeaveMsgServiceImpl implements LeaveMsgService {

    private final ApiInvoker invoker;

    public LeaveMsgServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
