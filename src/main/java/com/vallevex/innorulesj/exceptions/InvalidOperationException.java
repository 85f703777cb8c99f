/*
 * An unchecked RuleRuntimeException subtype with a message and optional cause; catching it by type
 * is the only thing that sets it apart.
 */
package com.vallevex.innorulesj.exceptions;

public class InvalidOperationException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidOperationException(String message) {
        super(message);
    }

    public InvalidOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
