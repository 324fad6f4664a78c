package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.NewsService;

public class NewsServiceImpl implements NewsService {

    private final ApiInvoker invoker;

    public NewsServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
