/*
 * Holds one article of a push as plain strings; the accessors keep the lower-case letter after
 * get/set (getnTitle), and bean binding derives property names from these accessors, so renaming
 * them can change which keys bind.
 */
package com.prisavel.app.car.entity;

/**
 * One article of a news push, bound from the push's JSON (keys nTitle, nImgUrl, nUrl, tUpdTm).
 */
public class News {
    /**
     * pushId is not one of the keys listed above, so it stays null unless it is set separately.
     */
    private String pushId;
    private String nTitle;
    private String nImgUrl;
    private String nUrl;
    private String tUpdTm;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getnTitle() {
        return nTitle;
    }

    public void setnTitle(String nTitle) {
        this.nTitle = nTitle;
    }

    public String getnImgUrl() {
        return nImgUrl;
    }

    public void setnImgUrl(String nImgUrl) {
        this.nImgUrl = nImgUrl;
    }

    public String getnUrl() {
        return nUrl;
    }

    public void setnUrl(String nUrl) {
        this.nUrl = nUrl;
    }

    public String gettUpdTm() {
        return tUpdTm;
    }

    public void settUpdTm(String tUpdTm) {
        this.tUpdTm = tUpdTm;
    }
}
