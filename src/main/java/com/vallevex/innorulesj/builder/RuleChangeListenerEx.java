package com.vallevex.innorulesj.builder;

import java.util.Collection;

/**
 * A listener that is told when a change it prepared is not committed.
 */
public interface RuleChangeListenerEx extends RuleChangeListener {

	void rollbackChange(Collection warnings);
}
