package com.vallevex.utility.initializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects log4j logging events in memory as {@link InitializationEvent}s.
 * Call {@link #setCurrentModule(String)} to set the 'module' of the
 * following events.
 */
class MemoryAppender extends AppenderSkeleton{

	/**
	 * Read when each event arrives, so events are tagged with the module current at logging time.
	 */
	private String currentModule;
	private final ArrayList<InitializationEvent> events = new ArrayList<InitializationEvent>();

	/**
	 * Set the next log's module tag. The name string will be set on the
	 * 'module' attribute of logs.
	 * 
	 * @param moduleName
	 *            an initializer's configuration tag name
	 */
	void setCurrentModule(String moduleName) {
		this.currentModule = moduleName;
	}

	/**
	 * No-operation
	 */
	public void close() {
	}

	/**
	 * No layout is required.
	 */
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Append a log event to this appender.
	 */
	protected void append(LoggingEvent event) {
		long time = event.getTimeStamp();
		String module = this.currentModule;
		String level = event.getLevel().toString();
		// Only the message's toString() is kept, "null" for a null message; throwable and location
		// details are dropped.
		String message = String.valueOf(event.getMessage());
		events.add(new InitializationEvent(time, module, level, message));
	}

	List<InitializationEvent> getEvents() {
		// A read-only view of the live list, so events appended later still show through it.
		return Collections.unmodifiableList(events);
	}
}
