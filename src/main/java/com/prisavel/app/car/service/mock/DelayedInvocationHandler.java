/*
 * Meant to be given to a java.lang.reflect.Proxy wrapped around a service object, adding the same
 * wait before every method call.
 */
package com.prisavel.app.car.service.mock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards every call to the target after waiting delayMillis, to try screens against a slow
 * service.
 */
public class DelayedInvocationHandler implements InvocationHandler {

	private final Object target;

	private final long delayMillis;

	public DelayedInvocationHandler(Object target, long delayMillis) {
		this.target = target;
		this.delayMillis = delayMillis;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Thread.sleep(delayMillis);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// The target's own exception is rethrown instead of the reflection wrapper, so callers
			// that catch, say, ApiInvocationException still see it.
			throw e.getCause();
		}
	}
}
