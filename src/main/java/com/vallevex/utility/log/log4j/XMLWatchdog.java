/*
 * Reconfigures log4j from the watched file each time FileWatchdog reports it changed, using
 * AxiomConfigurator and the current logger repository.
 */
package com.vallevex.utility.log.log4j;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;

class XMLWatchdog extends FileWatchdog {
	XMLWatchdog(String file) {
		super(file);
	}

	public void doOnChange() {
		new AxiomConfigurator().doConfigure(filename, LogManager.getLoggerRepository());
	}
}
