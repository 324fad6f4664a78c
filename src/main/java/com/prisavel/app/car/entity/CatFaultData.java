/*
 * Holds one fault code's diagnosis and advice as strings, plus a selection counter. It is
 * Serializable so it can be passed with Java serialization. Fault extends it for dictionary
 * entries and shares exactly these fields.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * One fault code of a fault detail, with its recommended goods; selectGoodsNum is kept by the app.
 */
public class CatFaultData implements Serializable {
    /**
     * With the id fixed at 1L, adding fields keeps older serialized copies readable, while
     * changing a field's type can make them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String faultCode;
    private String flashCode;
    private String faultDesc;
    private String faultPhenom;
    private String faultReason;
    private String repairAdvise;
    private String recomGood;
    /**
     * selectGoodsNum starts at 0 and is serialized with the rest, so a count set through the
     * setter survives being passed on.
     */
    private int selectGoodsNum;

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFlashCode() {
        return flashCode;
    }

    public void setFlashCode(String flashCode) {
        this.flashCode = flashCode;
    }

    public String getFaultDesc() {
        return faultDesc;
    }

    public void setFaultDesc(String faultDesc) {
        this.faultDesc = faultDesc;
    }

    public String getFaultPhenom() {
        return faultPhenom;
    }

    public void setFaultPhenom(String faultPhenom) {
        this.faultPhenom = faultPhenom;
    }

    public String getFaultReason() {
        return faultReason;
    }

    public void setFaultReason(String faultReason) {
        this.faultReason = faultReason;
    }

    public String getRepairAdvise() {
        return repairAdvise;
    }

    public void setRepairAdvise(String repairAdvise) {
        this.repairAdvise = repairAdvise;
    }

    public String getRecomGood() {
        return recomGood;
    }

    public void setRecomGood(String recomGood) {
        this.recomGood = recomGood;
    }

    public int getSelectGoodsNum() {
        return selectGoodsNum;
    }

    public void setSelectGoodsNum(int selectGoodsNum) {
        this.selectGoodsNum = selectGoodsNum;
    }
}
