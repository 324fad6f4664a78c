package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ProductService;

public class ProductServiceImpl implements ProductService {

    private final ApiInvoker invoker;

    public ProductServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
