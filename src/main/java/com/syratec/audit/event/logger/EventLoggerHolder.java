/*
 * Holds one process-wide EventLogger in an AtomicReference. create builds a new logger with
 * EventLoggerFactory, swaps it in and closes the one it replaced, and delete empties the holder
 * and closes the old logger. log runs a callback only while a logger is held, so callers do
 * nothing before create or after delete.
 */
package com.syratec.audit.event.logger;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class EventLoggerHolder {

	private static final AtomicReference<EventLogger> INSTANCE = new AtomicReference<>();

	private EventLoggerHolder() {
	}

	public static synchronized EventLogger get() {
		return INSTANCE.get();
	}

	/**
	 * Convenient method to avoid boilerplate null checking code in user modules. Usage example:
	 * 
	 * EventLoggerHolder.log(l -> l.logAddAddresses(account, addr));
	 */
	public static void log(Consumer<EventLogger> lFunc) {
		final EventLogger eventLogger = get();
		if (eventLogger != null) {
			lFunc.accept(eventLogger);
		}
	}

	public static void create(long sourceDataCenterId, String sourceHostname, Map<String, Object> properties,
			Map<String, Object> fdsProperties, ThreadFactory f9ThreadFactory) {
		// The new logger is built before the swap, so a factory failure leaves the current one in
		// place.
		EventLogger logger = INSTANCE.getAndSet(new EventLoggerFactory().createLogger(sourceDataCenterId, sourceHostname, properties, fdsProperties, f9ThreadFactory));
		if (logger != null) {
			logger.close();
		}
	}
	
	@VisibleForTesting
	public static void create(EventLogger logger) {
		INSTANCE.set(logger);
	}

	public static void delete() {
		EventLogger logger = INSTANCE.getAndSet(null);
		if (logger != null) {
			logger.close();
		}
	}
}
