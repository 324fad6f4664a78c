/*
 * Holds one day's three ranking figures as strings with no parsing, so any number format or
 * percent sign passes through exactly as given.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * Where a car stands among all cars for one day: the share of drivers it beats, its fuel rank and
 * the share of owners whose fuel use it beats.
 */
public class RankInfo implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable while the fields stay as they
     * are; change it if the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String driveAhead;
    private String oilRank;
    private String oilAhead;

    public String getDriveAhead() {
        return driveAhead;
    }

    public void setDriveAhead(String driveAhead) {
        this.driveAhead = driveAhead;
    }

    public String getOilRank() {
        return oilRank;
    }

    public void setOilRank(String oilRank) {
        this.oilRank = oilRank;
    }

    public String getOilAhead() {
        return oilAhead;
    }

    public void setOilAhead(String oilAhead) {
        this.oilAhead = oilAhead;
    }
}
