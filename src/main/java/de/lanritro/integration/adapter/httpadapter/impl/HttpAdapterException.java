/*
 * Checked exception that carries a cause, optionally with a message. HttpInteraction wraps any
 * failure of a request execution in it.
 */
package de.lanritro.integration.adapter.httpadapter.impl;

/**
 * Adapter exception.
 */
public class HttpAdapterException extends Exception {
	private static final long serialVersionUID = -5225999077831962674L;

	/**
	 * With nested exception.
	 *
	 * @param t
	 */
	public HttpAdapterException(Throwable t){
		super(t);
	}

	/**
	 * Keeps the given message instead of deriving one from the cause; HttpInteraction passes the
	 * cause's own message here.
	 */
	public HttpAdapterException(String message, Throwable t){
		super(message, t);
	}
}
