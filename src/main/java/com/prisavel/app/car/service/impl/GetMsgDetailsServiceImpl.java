/*
 * Fetches a fault alert's detail from the server by its business id, sent as "CBusinessId", and
 * maps the reply to CarFaultDetailsApi. No reply gives null, and a mapping failure is rethrown
 * unchecked as IllegalStateException.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.CarFaultDetailsApi;
import com.prisavel.app.car.service.GetMsgDetailsService;

import java.io.IOException;

public class GetMsgDetailsServiceImpl implements GetMsgDetailsService {

    private final ApiInvoker invoker;

    public GetMsgDetailsServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public CarFaultDetailsApi queryCarFaultMsgDetailById(String businessId) {
        JsonNode result = invoker.invoke("telematicsBizAction.queryCarFaultMsgDetailById", "CBusinessId", businessId);
        try {
            return result == null ? null : ObjectMapperHelper.getObjectMapper().treeToValue(result, CarFaultDetailsApi.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
