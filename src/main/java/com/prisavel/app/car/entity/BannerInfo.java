/*
 * Plain bean for one banner item, filled through its setters and read field by field. Every field
 * is a String, including time and tel, so nothing here parses or checks a format. Each value stays
 * null until set.
 */
package com.prisavel.app.car.entity;

/**
 * A banner picture with the page it links to and its advert: issuer, time, HTML detail and phone.
 */
public class BannerInfo {

    private String id;
    private String title;
    private String imgUrl;
    /**
     * linkUrl is the page reached from the banner, kept apart from imgUrl, which is the picture
     * itself.
     */
    private String linkUrl;
    private String issuer;
    /**
     * time is kept as the text received, with no parsing into a date.
     */
    private String time;
    private String info;
    private String tel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
