package com.syratec.audit.event.logger;

/**
 * A handle to an event logger; close is its only operation.
 */
public interface EventLogger {

	/** Stops the logger and its worker thread. */
	void close();
}
