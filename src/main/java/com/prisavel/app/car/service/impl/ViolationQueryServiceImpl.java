/*
 * Stores the ApiInvoker passed to its constructor and declares no other members.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ViolationQueryService;

public class ViolationQueryServiceImpl implements ViolationQueryService {

    private final ApiInvoker invoker;

    public ViolationQueryServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
