/*
 * Wraps a list of DriveScore entries. The list is stored as given, not copied, and is null until
 * set.
 */
package com.prisavel.app.car.entity;

import java.util.List;

/**
 * Driving behaviour scores of a car.
 */
public class DriveAction {

    private List<DriveScore> scores;

    public List<DriveScore> getScores() {
        return scores;
    }

    public void setScores(List<DriveScore> scores) {
        this.scores = scores;
    }
}
