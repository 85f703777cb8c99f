/*
 * An unchecked RuleRuntimeException subtype carrying a message and optionally a cause, and adding
 * nothing beyond its type.
 */
package com.vallevex.innorulesj.exceptions;

public class CompileException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public CompileException(String message) {
        super(message);
    }

    public CompileException(String message, Throwable cause) {
        super(message, cause);
    }
}
