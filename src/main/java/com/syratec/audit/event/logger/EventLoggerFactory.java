/*
 * Builds event loggers that each own one worker thread, made by the caller's thread factory and
 * started at once. The worker takes queued tasks in arrival order and runs them. Closing the
 * logger interrupts that thread and waits for it to end.
 */
package com.syratec.audit.event.logger;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.jboss.logging.Logger;

public class EventLoggerFactory {

	private static final Logger LOG = Logger.getLogger(EventLoggerFactory.class);

	/**
	 * Creates a logger for the given source; the logger owns one worker thread, made by the given factory,
	 * that runs its queued work until the logger is closed.
	 */
	public EventLogger createLogger(long sourceDataCenterId, String sourceHostname, Map<String, Object> properties,
			Map<String, Object> fdsProperties, ThreadFactory f9ThreadFactory) {
		return new WorkerEventLogger(sourceDataCenterId, sourceHostname, f9ThreadFactory);
	}

	static class WorkerEventLogger implements EventLogger, Runnable {
		private final String source;
		/**
		 * The worker blocks on take while this queue is empty; the queue has no capacity given.
		 */
		private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
		private final Thread worker;

		WorkerEventLogger(long sourceDataCenterId, String sourceHostname, ThreadFactory threadFactory) {
			// Label used only in trace output; for example, id 3 and host "web1" give "3/web1".
			source = sourceDataCenterId + "/" + sourceHostname;
			worker = threadFactory.newThread(this);
			// Starting here means the worker is already waiting for tasks when the logger is
			// returned.
			worker.start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					queue.take().run();
				}
			} catch (InterruptedException e) {
				// Interruption from close is the only way out of the loop, so it is logged at
				// trace level rather than as an error.
				LOG.tracef("Event logger of %s stopped", source);
			}
		}

		@Override
		public void close() {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				// Catching the exception cleared the interrupt flag, so it is set again for the
				// code that called close.
				Thread.currentThread().interrupt();
			}
		}
	}
}
