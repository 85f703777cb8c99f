package com.vallevex.innorulesj.builder.hive.ex;

/**
 * A failure of the monitor server towards an engine, or of its locking.
 */
class MonitorException extends Exception {

	private static final long serialVersionUID = 1L;

	MonitorException(String message) {
		super(message);
	}
}
