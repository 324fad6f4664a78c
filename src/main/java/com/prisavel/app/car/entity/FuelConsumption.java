/*
 * Plain bean for one fuel record. The date and driving time are strings. Distance, average fuel
 * use, average speed and a comparison value are floats. An abnormal flag and its explanation
 * complete the record.
 */
package com.prisavel.app.car.entity;

/**
 * Fuel use of one day or trip. drivie_time is a number of seconds as text; maybeAbn "1" marks an
 * abnormal record, explained by tipInfo.
 */
public class FuelConsumption {

    private String drivie_date;
    /**
     * drivie_time must be parsed before use; for example "5400" parses to 5400 s, which is 90
     * minutes.
     */
    private String drivie_time;
    private float mileage;
    private float avg_fuel;
    private float avg_speed;
    private float oil_compare;
    /**
     * maybeAbn is compared as text: any value other than "1", null included, leaves the record
     * normal, and tipInfo is then not needed.
     */
    private String maybeAbn;
    private String tipInfo;

    public String getDrivie_date() {
        return drivie_date;
    }

    public void setDrivie_date(String drivie_date) {
        this.drivie_date = drivie_date;
    }

    public String getDrivie_time() {
        return drivie_time;
    }

    public void setDrivie_time(String drivie_time) {
        this.drivie_time = drivie_time;
    }

    public float getMileage() {
        return mileage;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }

    public float getAvg_fuel() {
        return avg_fuel;
    }

    public void setAvg_fuel(float avg_fuel) {
        this.avg_fuel = avg_fuel;
    }

    public float getAvg_speed() {
        return avg_speed;
    }

    public void setAvg_speed(float avg_speed) {
        this.avg_speed = avg_speed;
    }

    public float getOil_compare() {
        return oil_compare;
    }

    public void setOil_compare(float oil_compare) {
        this.oil_compare = oil_compare;
    }

    public String getMaybeAbn() {
        return maybeAbn;
    }

    public void setMaybeAbn(String maybeAbn) {
        this.maybeAbn = maybeAbn;
    }

    public String getTipInfo() {
        return tipInfo;
    }

    public void setTipInfo(String tipInfo) {
        this.tipInfo = tipInfo;
    }
}
