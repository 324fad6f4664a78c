/*
 * Holds one maintenance item as a plain bean of three strings, read and written through getters
 * and setters; nothing is checked or derived, so any field may be null until it is set.
 */
package com.prisavel.app.car.entity;

/**
 * One item of a maintenance: its name, description and recommended goods keyword.
 */
public class MaintainItem {
    private String itemName;
    private String itemDesc;
    private String recomGood;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getRecomGood() {
        return recomGood;
    }

    public void setRecomGood(String recomGood) {
        this.recomGood = recomGood;
    }
}
