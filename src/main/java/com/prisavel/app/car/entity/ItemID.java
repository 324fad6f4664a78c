/*
 * Serializable wrapper around a list of goods id strings. The list is stored as given, so the list
 * itself must be serializable when this object is serialized.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Goods ids picked for one recommended-goods keyword.
 */
public class ItemID implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> itemId;

    public List<String> getItemId() {
        return itemId;
    }

    public void setItemId(List<String> itemId) {
        this.itemId = itemId;
    }
}
