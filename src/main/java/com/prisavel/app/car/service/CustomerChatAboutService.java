package com.prisavel.app.car.service;

/**
 * The customer's side of the customer-service chat (CRM).
 */
public interface CustomerChatAboutService {

    /**
     * Releases the chat seat the customer holds; runs in the background, customerId may be null.
     */
    void releaseService(String customerId);
}
