package com.vallevex.innorulesj.builder;

/**
 * A factory of rule test agents, as named by a test-agent of the builder service.
 */
public interface RuleTestAgentFactory {
}
