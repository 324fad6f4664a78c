package com.prisavel.app.car.obd;

import com.prisavel.app.car.api.ApiInvoker;

public class ObdServiceImpl implements ObdService {

    private final ApiInvoker invoker;

    public ObdServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }
}
