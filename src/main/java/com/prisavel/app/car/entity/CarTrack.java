/*
 * Plain bean for one position sample of a car, used on its own and as the base of CarLocation.
 * Position, altitude, speed and direction are numeric. updateTime is a java.util.Date rather than
 * text, and alerts is a list of strings that may be null.
 */
package com.prisavel.app.car.entity;

import java.util.Date;
import java.util.List;

/**
 * One position of a car. status is 1 when the car is on (online), 0 otherwise.
 */
public class CarTrack {

    private String plateNumber;
    private String boundMobile;
    private String deviceId;
    /**
     * longitude and latitude are floats with about seven significant decimal digits, so a
     * longitude above 100 keeps only around five decimal places.
     */
    private float longitude;
    private float latitude;
    private int altitude;
    private float speed;
    private int direction;
    /**
     * The list passed to setAlerts is stored as is, not copied, so the caller's later changes to
     * it show up here.
     */
    private List<String> alerts;
    /**
     * updateTime is a mutable Date, held by reference in the same way.
     */
    private Date updateTime;
    /**
     * status reads 0, offline, when never set.
     */
    private int status;

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getBoundMobile() {
        return boundMobile;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public List<String> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<String> alerts) {
        this.alerts = alerts;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
