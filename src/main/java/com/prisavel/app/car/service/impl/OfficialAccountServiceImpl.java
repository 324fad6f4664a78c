/*
 * Stores the ApiInvoker passed to its constructor and declares no other members.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.OfficialAccountService;

public class OfficialAccountServiceImpl implements OfficialAccountService {

    private final ApiInvoker invoker;

    public OfficialAccountServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
