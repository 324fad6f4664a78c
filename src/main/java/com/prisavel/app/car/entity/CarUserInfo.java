/*
 * Plain bean for one user bound to a car. It holds the user's ids and names as strings, the user's
 * role on the car as a ValueText code and text pair, and an avatar link.
 */
package com.prisavel.app.car.entity;

/**
 * One user bound to a car; portrait is the avatar URL, or null.
 */
public class CarUserInfo {

    private String CCnm;
    private String CNickName;
    private String CUserId;
    /**
     * CRole is a ValueText rather than a ManageRole, so both the role code and its text come
     * straight from the data.
     */
    private ValueText CRole;
    private String portrait;

    public String getCCnm() {
        return CCnm;
    }

    public void setCCnm(String CCnm) {
        this.CCnm = CCnm;
    }

    public String getCNickName() {
        return CNickName;
    }

    public void setCNickName(String CNickName) {
        this.CNickName = CNickName;
    }

    public String getCUserId() {
        return CUserId;
    }

    public void setCUserId(String CUserId) {
        this.CUserId = CUserId;
    }

    public ValueText getCRole() {
        return CRole;
    }

    public void setCRole(ValueText CRole) {
        this.CRole = CRole;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
