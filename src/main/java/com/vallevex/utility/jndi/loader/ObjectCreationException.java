package com.vallevex.utility.jndi.loader;

/**
 * A resource object of a JNDI loader could not be created.
 */
public class ObjectCreationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectCreationException(String message) {
		super(message);
	}

	public ObjectCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
