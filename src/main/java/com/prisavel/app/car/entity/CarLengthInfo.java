package com.prisavel.app.car.entity;

/**
 * A car length code with its display text.
 */
public class CarLengthInfo extends ValueText {
}
