/*
 * Pairs a role code with its display text, both fixed at construction, and answers whether the
 * code marks the managing role.
 */
package com.prisavel.app.car.entity;

/**
 * The user's role on a car, as the server's value/text pair. Only value "1" (the owner, shown as
 * administrator) manages the car, as in Account.isAdminOf.
 */
public class ManageRole {

    private String value;
    private String text;

    public ManageRole(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * Compares with the literal first, so a null value yields false rather than throwing; any code
     * other than "1" also yields false.
     */
    public boolean isMonitior() {
        return "1".equals(value);
    }
}
