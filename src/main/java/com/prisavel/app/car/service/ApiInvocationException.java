/*
 * Unchecked failure carrying the API method name and a mutable status; getMessage reads through to
 * the status, so a caller that rewrites the status message changes what the exception reports.
 */
package com.prisavel.app.car.service;

/**
 * An API call that did not succeed: the server answered a status other than "0", or the call
 * failed on the way (status "-1"). Unchecked, so service methods declare nothing.
 */
public class ApiInvocationException extends RuntimeException {

	private static final long serialVersionUID = 6105379265914123391L;

	/**
	 * The name of the API method that failed, as passed by the thrower.
	 */
	private final String method;

	private final InvocationStatus invocationStatus;

	public ApiInvocationException(String method, String status, String message) {
		super(message);
		this.method = method;
		this.invocationStatus = new InvocationStatus(status, message);
	}

	public String getMethod() {
		return method;
	}

	public InvocationStatus getInvocationStatus() {
		return invocationStatus;
	}

	/**
	 * The current message of the status, which callers may have rewritten.
	 */
	@Override
	public String getMessage() {
		return invocationStatus.getMessage();
	}

	/**
	 * Status code and message of the failed call; the message may be rewritten for display.
	 */
	public static class InvocationStatus {

		private final String status;

		/**
		 * Not final: setMessage lets a handler replace the server text with display text before
		 * showing it, while the status code stays fixed.
		 */
		private String message;

		public InvocationStatus(String status, String message) {
			this.status = status;
			this.message = message;
		}

		public String getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
