package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.HistoryMessageService;

public class HistoryMessageServiceImpl implements HistoryMessageService {

    private final ApiInvoker invoker;

    public HistoryMessageServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
