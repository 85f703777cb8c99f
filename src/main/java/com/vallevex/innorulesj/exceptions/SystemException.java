/*
 * An unchecked RuleRuntimeException subtype holding a message and an optional cause, and adding no
 * fields or behaviour of its own.
 */
package com.vallevex.innorulesj.exceptions;

public class SystemException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
