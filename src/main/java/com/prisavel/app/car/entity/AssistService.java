/*
 * Plain bean holding a service's display name and phone number as strings. Both are null until
 * set, and nothing checks their format.
 */
package com.prisavel.app.car.entity;

/**
 * A roadside assistance service and its telephone number.
 */
public class AssistService {

    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
