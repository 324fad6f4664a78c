package com.prisavel.app.car.service;

/**
 * Transferring a chat to another service agent (CRM).
 */
public interface ChangeService {
}
