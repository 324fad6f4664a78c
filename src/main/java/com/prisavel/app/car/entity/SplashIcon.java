/*
 * Pairs a picture id with the URL to fetch it from, both plain strings; nothing here downloads or
 * checks the URL.
 */
package com.prisavel.app.car.entity;

/**
 * The splash picture offered by the server: its id and download URL.
 */
public class SplashIcon {

    private String pictureId;
    private String url;

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
