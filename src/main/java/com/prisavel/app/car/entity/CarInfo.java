/*
 * Plain bean for one car's details. CType and CLength are ValueText code and text pairs. NWeight
 * is a float, so a missing weight reads 0.0, and CRmk is free text. The C- and N-prefixed names
 * are used as they stand in the accessors.
 */
package com.prisavel.app.car.entity;

/**
 * Details of one bound car as returned by getCarInfo.
 */
public class CarInfo {

    private String CLcnNo;
    private ValueText CType;
    private ValueText CLength;
    private float NWeight;
    private String CRmk;

    public String getCLcnNo() {
        return CLcnNo;
    }

    public void setCLcnNo(String CLcnNo) {
        this.CLcnNo = CLcnNo;
    }

    public ValueText getCType() {
        return CType;
    }

    public void setCType(ValueText CType) {
        this.CType = CType;
    }

    public ValueText getCLength() {
        return CLength;
    }

    public void setCLength(ValueText CLength) {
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
