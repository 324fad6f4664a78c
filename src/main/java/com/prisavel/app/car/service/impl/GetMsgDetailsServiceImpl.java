package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.GetMsgDetailsService;

public class GetMsgDetailsServiceImpl implements GetMsgDetailsService {

    private final ApiInvoker invoker;

    public GetMsgDetailsServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
