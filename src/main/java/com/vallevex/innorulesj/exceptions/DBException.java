/*
 * An unchecked RuleRuntimeException subtype holding a message and optional cause, distinguished
 * from its siblings only by its type.
 */
package com.vallevex.innorulesj.exceptions;

public class DBException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
