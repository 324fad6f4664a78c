/*
 * Keeps the ApiInvoker it is given and defines no methods of its own.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.CarMaintainService;

public class CarMaintainServiceImpl implements CarMaintainService {

    private final ApiInvoker invoker;

    public CarMaintainServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
