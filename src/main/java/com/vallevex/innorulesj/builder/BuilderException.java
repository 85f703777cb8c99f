package com.vallevex.innorulesj.builder;

/**
 * A failure of the rule builder service or of one of its rule-change listeners.
 */
public class BuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuilderException(String message) {
		super(message);
	}

	public BuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
