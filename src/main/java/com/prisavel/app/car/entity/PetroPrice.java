/*
 * Pairs a fuel grade label with its price as a float; an unset price reads 0 rather than absent.
 */
package com.prisavel.app.car.entity;

/**
 * The price of one fuel grade.
 */
public class PetroPrice {

    private String brand;
    private float price;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
