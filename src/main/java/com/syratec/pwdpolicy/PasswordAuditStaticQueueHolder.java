/*
 * Keeps one process-wide reference to the password-audit queue in the enum's single constant; the
 * reference starts as null and can be replaced atomically.
 */
package com.syratec.pwdpolicy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/** Singleton to hold static reference to a queue */
public enum PasswordAuditStaticQueueHolder implements PasswordAuditQueueHolder {
	INSTANCE;

	private final AtomicReference<BlockingQueue<PasswordAuditEntry>> ref = new AtomicReference<BlockingQueue<PasswordAuditEntry>>();

	@Override
	public BlockingQueue<PasswordAuditEntry> getAndSet(BlockingQueue<PasswordAuditEntry> newQueue) {
		// Replaces the queue and returns the previous one in one atomic step, giving null before
		// the first set.
		return ref.getAndSet(newQueue);
	}

	@Override
	public BlockingQueue<PasswordAuditEntry> get() {
		return ref.get();
	}

}
