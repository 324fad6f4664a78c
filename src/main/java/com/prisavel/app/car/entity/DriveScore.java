/*
 * Plain pair of a behaviour name and its int score. score reads 0 when never set, which cannot be
 * told apart from a real score of 0.
 */
package com.prisavel.app.car.entity;

/**
 * The score of one driving behaviour.
 */
public class DriveScore {

    private String behavior;
    private int score;

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
