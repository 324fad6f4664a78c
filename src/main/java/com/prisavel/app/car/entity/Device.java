/*
 * Plain Serializable bean for one bound terminal: its id, plate, type, opened services and car
 * type. The fixed serialVersionUID keeps stored copies readable as long as the field layout stays
 * compatible.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * A bound terminal as kept in Account.roles. It is Java-serialized with the cached Account, so
 * it and everything it holds stay Serializable. Equality is identity.
 */
public class Device implements Serializable {

    /**
     * Changing this number makes every Account cached under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 3201617393402583715L;

    private String deviceId;
    private String plateNumber;
    private String deviceType;
    /**
     * carOpenService is a single string, not a list, and is stored as received.
     */
    private String carOpenService;
    private ValueText carType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getCarOpenService() {
        return carOpenService;
    }

    public void setCarOpenService(String carOpenService) {
        this.carOpenService = carOpenService;
    }

    public ValueText getCarType() {
        return carType;
    }

    public void setCarType(ValueText carType) {
        this.carType = carType;
    }
}
