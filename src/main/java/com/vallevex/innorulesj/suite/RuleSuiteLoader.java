package com.vallevex.innorulesj.suite;

/**
 * Loads the rules of a rule suite's type from a rule source.
 */
public interface RuleSuiteLoader {
}
