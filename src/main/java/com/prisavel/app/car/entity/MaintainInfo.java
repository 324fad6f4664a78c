/*
 * Plain bean for a car's next maintenance. It holds the remaining mileage and hours as ints, the
 * due date as text, and a nested Maintain that gives the maintenance type and its item list.
 */
package com.prisavel.app.car.entity;

import java.util.List;

/**
 * The next maintenance of a car: mileage and hours left, its date, and the maintenance due (null
 * when none is planned).
 */
public class MaintainInfo {
    /**
     * remainMileage and remainHour read 0 when unset, the same as when nothing is left.
     */
    private int remainMileage;
    private int remainHour;
    private String nextTime;
    /**
     * Check maintain for null before reading maintainType or itemList from it.
     */
    private Maintain maintain;

    public int getRemainMileage() {
        return remainMileage;
    }

    public void setRemainMileage(int remainMileage) {
        this.remainMileage = remainMileage;
    }

    public int getRemainHour() {
        return remainHour;
    }

    public void setRemainHour(int remainHour) {
        this.remainHour = remainHour;
    }

    public String getNextTime() {
        return nextTime;
    }

    public void setNextTime(String nextTime) {
        this.nextTime = nextTime;
    }

    public Maintain getMaintain() {
        return maintain;
    }

    public void setMaintain(Maintain maintain) {
        this.maintain = maintain;
    }

    /**
     * Maintain is a static nested class, so it can be built without an outer MaintainInfo. Its
     * itemList holds MaintainItem entries and may itself be null.
     */
    public static class Maintain {
        private String maintainType;
        private List<MaintainItem> itemList;

        public String getMaintainType() {
            return maintainType;
        }

        public void setMaintainType(String maintainType) {
            this.maintainType = maintainType;
        }

        public List<MaintainItem> getItemList() {
            return itemList;
        }

        public void setItemList(List<MaintainItem> itemList) {
            this.itemList = itemList;
        }
    }
}
