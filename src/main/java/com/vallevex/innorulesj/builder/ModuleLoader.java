package com.vallevex.innorulesj.builder;

/**
 * A loader of builder module classes.
 */
public interface ModuleLoader {
}
