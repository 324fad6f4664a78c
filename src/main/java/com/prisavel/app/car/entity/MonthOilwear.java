/*
 * Carries three float figures for one month's fuel use as a plain bean; the accessors keep the
 * underscored field names, and an unset figure reads 0.
 */
package com.prisavel.app.car.entity;

/**
 * Fuel use of one month.
 */
public class MonthOilwear {

    private float total_oilwear;
    private float avg_oilwear;
    private float oil_rate;

    public float getTotal_oilwear() {
        return total_oilwear;
    }

    public void setTotal_oilwear(float total_oilwear) {
        this.total_oilwear = total_oilwear;
    }

    public float getAvg_oilwear() {
        return avg_oilwear;
    }

    public void setAvg_oilwear(float avg_oilwear) {
        this.avg_oilwear = avg_oilwear;
    }

    public float getOil_rate() {
        return oil_rate;
    }

    public void setOil_rate(float oil_rate) {
        this.oil_rate = oil_rate;
    }
}
