/*
 * Gathers the details of one car to submit as a plain bean: user, device, plate, type, length,
 * weight and remark, all of them strings except the weight.
 */
package com.prisavel.app.car.entity;

/**
 * Car details sent by CarManageService.save; CType and CLength carry the selected values.
 */
public class SubmitCarInfo {

    private String CUserId;
    private String CDevCde;
    private String CLcnNo;
    private String CType;
    private String CLength;
    /**
     * A float, so an unset weight reads 0 rather than null, and an empty weight can't be told
     * apart from a zero one.
     */
    private float NWeight;
    private String CRmk;

    public String getCUserId() {
        return CUserId;
    }

    public void setCUserId(String CUserId) {
        this.CUserId = CUserId;
    }

    public String getCDevCde() {
        return CDevCde;
    }

    public void setCDevCde(String CDevCde) {
        this.CDevCde = CDevCde;
    }

    public String getCLcnNo() {
        return CLcnNo;
    }

    public void setCLcnNo(String CLcnNo) {
        this.CLcnNo = CLcnNo;
    }

    public String getCType() {
        return CType;
    }

    public void setCType(String CType) {
        this.CType = CType;
    }

    public String getCLength() {
        return CLength;
    }

    public void setCLength(String CLength) {
        this.CLength = CLength;
    }

    public float getNWeight() {
        return NWeight;
    }

    public void setNWeight(float NWeight) {
        this.NWeight = NWeight;
    }

    public String getCRmk() {
        return CRmk;
    }

    public void setCRmk(String CRmk) {
        this.CRmk = CRmk;
    }
}
