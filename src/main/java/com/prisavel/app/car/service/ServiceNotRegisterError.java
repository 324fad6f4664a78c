/*
 * Extends Error, not Exception, so catch (Exception) blocks around getService do not swallow it.
 */
package com.prisavel.app.car.service;

/**
 * Thrown by AndroidApplication.getService for a class that has no registered service.
 */
public class ServiceNotRegisterError extends Error {

	private static final long serialVersionUID = -2465402237788236043L;

	public ServiceNotRegisterError(String message) {
		super(message);
	}
}
