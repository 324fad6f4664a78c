/*
 * Immutable pair of device id and plate, set once in the constructor; there are no setters, so a
 * changed plate needs a new instance.
 */
package com.prisavel.app.car.entity;

/**
 * A car offered in a plate picker: its device id and plate.
 */
public class RoleInfoEx {
    private final String cDevCde;
    private final String cLcnNo;

    public RoleInfoEx(String cDevCde, String cLcnNo) {
        this.cDevCde = cDevCde;
        this.cLcnNo = cLcnNo;
    }

    public String getCDevCde() {
        return cDevCde;
    }

    public String getCLcnNo() {
        return cLcnNo;
    }
}
