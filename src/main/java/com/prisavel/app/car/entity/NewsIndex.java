/*
 * Pairs a push id with its arrival time; both are kept as strings with no parsing, so the time's
 * format is whatever the caller stores.
 */
package com.prisavel.app.car.entity;

/**
 * One news push: its id and the time it arrived.
 */
public class NewsIndex {
    private String pushId;
    private String pushTime;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }
}
