/*
 * The root of this package's exceptions, extending java.lang.RuntimeException by its full name so
 * that every one of them is unchecked.
 */
package com.vallevex.innorulesj.exceptions;

public class RuleRuntimeException extends java.lang.RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuleRuntimeException(String message) {
        super(message);
    }

    public RuleRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
