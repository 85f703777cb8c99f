/*
 * An unchecked RuleRuntimeException subtype; Repository throws it for unknown codes, missing
 * loaders and DataSources that cannot be found or made.
 */
package com.vallevex.innorulesj.exceptions;

public class ConfigurationException extends RuleRuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
