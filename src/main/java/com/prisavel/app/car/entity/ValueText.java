/*
 * Pairs a server code with its display text as a serializable bean, so it can be put in Intents or
 * Bundles as is.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * A server code with its display text, such as {"value":"1","text":"..."}.
 */
public class ValueText implements Serializable {

    /**
     * A fixed serial version keeps serialized values readable across builds as long as the two
     * fields stay as they are.
     */
    private static final long serialVersionUID = -1652069405212452317L;

    private String value;
    private String text;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
