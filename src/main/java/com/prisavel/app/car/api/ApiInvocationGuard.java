package com.prisavel.app.car.api;

import com.prisavel.app.car.service.ApiInvocationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Proxy handler around an ApiInvoker. Calls go to the target unchanged; the target's own
 * exception is rethrown as is. A failure whose status says the user or the service-side session
 * was kicked out ("1005", "4004") is first reported to every listener, on the calling thread.
 */
public class ApiInvocationGuard implements InvocationHandler {

	public interface OnUserKickedOutListener {
		void onUserKickedOut(String errorCode);
	}

	private final ApiInvoker target;

	private final List<OnUserKickedOutListener> listeners = new CopyOnWriteArrayList<OnUserKickedOutListener>();

	public ApiInvocationGuard(ApiInvoker target) {
		this.target = target;
	}

	public void registerListener(OnUserKickedOutListener listener) {
		listeners.add(listener);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ApiInvocationException) {
				String status = ((ApiInvocationException) cause).getInvocationStatus().getStatus();
				if ("1005".equals(status) || "4004".equals(status)) {
					for (OnUserKickedOutListener l : listeners) {
						l.onUserKickedOut(status);
					}
				}
			}
			throw cause;
		}
	}
}
