package com.prisavel.app.car.entity;

/**
 * One entry of the OBD fault dictionary (table fault).
 */
public class Fault {

    private String faultCode;
    private String flashCode;
    private String faultDesc;
    private String faultPhenom;
    private String faultReason;
    private String repairAdvise;
    private String recomGood;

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
}
