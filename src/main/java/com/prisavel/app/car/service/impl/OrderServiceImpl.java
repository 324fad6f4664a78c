package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.OrderService;

public class OrderServiceImpl implements OrderService {

    private final ApiInvoker invoker;

    public OrderServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
