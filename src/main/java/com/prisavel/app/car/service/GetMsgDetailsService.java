package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.CarFaultDetailsApi;

/**
 * Details of a pushed message, such as a fault alert.
 */
public interface GetMsgDetailsService {

    /**
     * The fault detail of a fault alert, by the message's business id.
     */
    CarFaultDetailsApi queryCarFaultMsgDetailById(String businessId);
}
