package com.prisavel.app.car.entity;

/**
 * A car length code with its display text.
 */
public class CarLengthInfo {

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
