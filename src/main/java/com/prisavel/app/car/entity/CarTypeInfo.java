package com.prisavel.app.car.entity;

/**
 * A car type code with its display text.
 */
public class CarTypeInfo extends ValueText {
}
