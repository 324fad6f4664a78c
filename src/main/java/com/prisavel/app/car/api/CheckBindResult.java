/*
 * Plain data holder with two public mutable fields and no logic.
 */
package com.prisavel.app.car.api;

/**
 * Result of checking whether a device may be bound: isMonitor false comes with the server's
 * reason in message.
 */
public class CheckBindResult {

	public boolean isMonitor;

	public String message;
}
