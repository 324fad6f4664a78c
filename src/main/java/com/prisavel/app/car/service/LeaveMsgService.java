package com.prisavel.app.car.service;

/**
 * Messages left for customer service.
 */
public interface LeaveMsgService {
}
