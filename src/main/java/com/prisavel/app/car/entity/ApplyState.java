/*
 * Renaming or removing a constant makes valueOf fail for values already stored.
 */
package com.prisavel.app.car.entity;

/**
 * State of a bind apply kept locally: a new one is Applying until the owner opens it. Stored by
 * name.
 */
public enum ApplyState {
    Applying, Read
}
