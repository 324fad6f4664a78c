package com.prisavel.app.car.service;

/**
 * A service agent's side of the customer chat (CRM).
 */
public interface ServiceChatAboutService {
}
