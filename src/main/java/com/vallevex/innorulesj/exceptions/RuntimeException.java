/*
 * This class shares its simple name with java.lang.RuntimeException, so in this package and
 * wherever it is imported, that name means this RuleRuntimeException subtype.
 */
package com.vallevex.innorulesj.exceptions;

public class RuntimeException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeException(String message) {
        super(message);
    }

    public RuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
