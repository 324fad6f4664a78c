/*
 * Reordering constants changes their ordinals and so breaks the CSex code mapping.
 */
package com.prisavel.app.car.entity;

/**
 * The ordinal is the server's CSex code: 0 female, 1 male. Names round-trip through
 * toString/valueOf, so toString is not overridden.
 */
public enum Gender {
    Female, Male, Unknown
}
