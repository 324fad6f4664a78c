/*
 * Plain bean for one reported fault: the terminal's number, the fault code, its description and
 * the date, all as strings. Because date is text, sorting these records by date compares strings,
 * not times.
 */
package com.prisavel.app.car.entity;

/**
 * A fault code the terminal reported during a link session (table fault_info).
 */
public class FaultInfo {

    private String deviceNum;
    private String faultCode;
    private String faultDesc;
    private String date;

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultDesc() {
        return faultDesc;
    }

    public void setFaultDesc(String faultDesc) {
        this.faultDesc = faultDesc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
