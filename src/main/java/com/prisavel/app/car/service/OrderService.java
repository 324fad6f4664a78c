package com.prisavel.app.car.service;

/**
 * Bookings at service stations (CRM).
 */
public interface OrderService {
}
