/*
 * Read-only holder of one booking's station, type, time, plate and note, all as strings. Only
 * getters exist, so the fields can be filled only by code that sets them without setters, for
 * example by reflection.
 */
package com.prisavel.app.car.entity;

/**
 * A booking at a service station. state is NO_ACCEPT, ACCEPT or OVER; bookType "repair" or
 * "maintain".
 */
public class BookOrder {

    private String stationName;
    private String bookType;
    private String bookTime;
    private String plateNumber;
    private String note;

    public String getStationName() {
        return stationName;
    }

    public String getBookType() {
        return bookType;
    }

    public String getBookTime() {
        return bookTime;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getNote() {
        return note;
    }
}
