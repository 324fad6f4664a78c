/*
 * Holds one row of a driving report. frequency and reduce_score are ints that read 0 when unset,
 * and the underscore in the field name carries into its accessors as getReduce_score and
 * setReduce_score.
 */
package com.prisavel.app.car.entity;

/**
 * How often a driving behaviour happened and the points it cost.
 */
public class CarDriveInfo {

    private String behavior;
    private int frequency;
    private int reduce_score;

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getReduce_score() {
        return reduce_score;
    }

    public void setReduce_score(int reduce_score) {
        this.reduce_score = reduce_score;
    }
}
