/*
 * Extends CarTrack with a SIM number and a text address. One object thus carries the coordinates,
 * speed and status inherited from CarTrack plus a place in words.
 */
package com.prisavel.app.car.entity;

/**
 * The latest position of a car, with its SIM number and address.
 */
public class CarLocation extends CarTrack {

    private String simId;
    private String location;

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
