/*
 * Lists the two read states of a message, with unread first.
 */
package com.prisavel.app.car.entity;

/**
 * Read state of a message; stored and parcelled by name.
 */
public enum MessageInfoState {
    UnRead, Read
}
