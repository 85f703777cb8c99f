package com.vallevex.innorulesj.batch.initializer;

import java.util.Properties;

/**
 * A module that a host starts with its parameters and stops at the end.
 */
public interface Module {

	void init(Properties params) throws Exception;

	void destroy();
}
