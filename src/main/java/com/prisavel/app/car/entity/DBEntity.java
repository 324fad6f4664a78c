/*
 * Base for stored entities such as BindApply. It carries only the row id, with no equality or
 * persistence logic.
 */
package com.prisavel.app.car.entity;

/**
 * An entity kept in a local table; dbId is its SQLite row id (_id), 0 before it is stored.
 */
public abstract class DBEntity {

    private long dbId;

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }
}
