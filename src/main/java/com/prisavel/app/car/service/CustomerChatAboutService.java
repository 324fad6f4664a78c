package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ServiceCrm;

/**
 * The customer's side of the customer-service chat (CRM).
 */
public interface CustomerChatAboutService {

    /**
     * Gives the customer a seat with an agent of the enterprise (an online one where it can) and
     * returns that agent; blocks.
     */
    ServiceCrm applyService(String customerId, String enterpriseCode, String seatName);

    /**
     * Releases the chat seat the customer holds; runs in the background, customerId may be null.
     */
    void releaseService(String customerId);
}
