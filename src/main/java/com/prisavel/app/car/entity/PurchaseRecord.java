/*
 * Holds one shop purchase as a plain bean: when, where, who and what was bought, with the buyer
 * name and the member nickname kept apart.
 */
package com.prisavel.app.car.entity;

/**
 * A recent purchase in the shop; buyTime is in seconds since the epoch.
 */
public class PurchaseRecord {

    /**
     * Seconds, not milliseconds: multiply by 1000 before building a java.util.Date, so a value of
     * 1000 becomes 1000000 ms.
     */
    private long buyTime;
    private String areaName;
    private String buyerName;
    private String memberNickname;
    private String goodsName;

    public long getBuyTime() {
        return buyTime;
    }

    public void setBuyTime(long buyTime) {
        this.buyTime = buyTime;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getMemberNickname() {
        return memberNickname;
    }

    public void setMemberNickname(String memberNickname) {
        this.memberNickname = memberNickname;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
