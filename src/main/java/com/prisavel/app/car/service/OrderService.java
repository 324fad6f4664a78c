package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.BookOrder;

import java.util.List;

/**
 * Bookings at service stations (CRM).
 */
public interface OrderService {

    /**
     * Books the station for the current user; bookTime is "yyyy-MM-dd HH:mm".
     */
    void bookStation(String stationCode, String bookType, String bookTime, String plateNumber, String note);

    /**
     * The current user's bookings in one state (NO_ACCEPT, ACCEPT or OVER), newest first.
     */
    List<BookOrder> getBookOrders(String state);
}
