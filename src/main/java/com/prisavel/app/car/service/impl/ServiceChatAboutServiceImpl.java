package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ServiceChatAboutService;

public class ServiceChatAboutServiceImpl implements ServiceChatAboutService {

    private final ApiInvoker invoker;

    public ServiceChatAboutServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
