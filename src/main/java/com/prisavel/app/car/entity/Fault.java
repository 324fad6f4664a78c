package com.prisavel.app.car.entity;

/**
 * One entry of the OBD fault dictionary (table fault): the same fields as a fault detail's fault code.
 */
public class Fault extends CatFaultData {
}
