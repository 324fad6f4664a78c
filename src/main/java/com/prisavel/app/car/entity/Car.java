/*
 * Plain bean describing one bound car, the user's role on it and its mileage figures. role, type
 * and length are objects rather than strings; type and length are ValueText code and text pairs.
 * Mileages are whole ints, while lastbyTime and buyTime stay as unparsed strings.
 */
package com.prisavel.app.car.entity;

/**
 * A car bound to the user. wholeBrand is the plate number and deviceNum the terminal id.
 */
public class Car {

    private String deviceNum;
    private String wholeBrand;
    /**
     * driversNum reads 0 when never set.
     */
    private int driversNum;
    /**
     * role is the user's ManageRole for this car, null until set.
     */
    private ManageRole role;
    private ValueText type;
    private ValueText length;
    /**
     * totalMileage and lastbyMileage are ints, so they cannot hold fractions, and a missing value
     * reads as 0.
     */
    private int totalMileage;
    private int lastbyMileage;
    private String lastbyTime;
    private String buyTime;
    private String remark;
    private String devicePassword;

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getWholeBrand() {
        return wholeBrand;
    }

    public void setWholeBrand(String wholeBrand) {
        this.wholeBrand = wholeBrand;
    }

    public int getDriversNum() {
        return driversNum;
    }

    public void setDriversNum(int driversNum) {
        this.driversNum = driversNum;
    }

    public ManageRole getRole() {
        return role;
    }

    public void setRole(ManageRole role) {
        this.role = role;
    }

    public ValueText getType() {
        return type;
    }

    public void setType(ValueText type) {
        this.type = type;
    }

    public ValueText getLength() {
        return length;
    }

    public void setLength(ValueText length) {
        this.length = length;
    }

    public int getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(int totalMileage) {
        this.totalMileage = totalMileage;
    }

    public int getLastbyMileage() {
        return lastbyMileage;
    }

    public void setLastbyMileage(int lastbyMileage) {
        this.lastbyMileage = lastbyMileage;
    }

    public String getLastbyTime() {
        return lastbyTime;
    }

    public void setLastbyTime(String lastbyTime) {
        this.lastbyTime = lastbyTime;
    }

    public String getBuyTime() {
        return buyTime;
    }

    public void setBuyTime(String buyTime) {
        this.buyTime = buyTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }
}
