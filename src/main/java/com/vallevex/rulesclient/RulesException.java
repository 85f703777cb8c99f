package com.vallevex.rulesclient;

/**
 * A rule call or a connection failed.
 */
public class RulesException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The rule, an item or a return is not known. */
	public static final int NOT_FOUND = 100;
	/** An input the rule needs is missing. */
	public static final int MISSING_INPUT = 200;
	/** The rule failed while it ran. */
	public static final int EXECUTION = 300;
	/** No connection could be had. */
	public static final int CONNECTION = 400;

	private final int errorCode;

	public RulesException(String message) {
		this(EXECUTION, message, null);
	}

	public RulesException(String message, Throwable cause) {
		this(EXECUTION, message, cause);
	}

	public RulesException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	public RulesException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
