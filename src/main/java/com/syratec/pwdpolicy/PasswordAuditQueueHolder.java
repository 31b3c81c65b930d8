package com.syratec.pwdpolicy;

import java.util.concurrent.BlockingQueue;

/**
 * Holder of the queue of password-audit entries.
 */
public interface PasswordAuditQueueHolder {
	/**
	 * Swaps in the given queue and returns the one it replaced.
	 */
	BlockingQueue<PasswordAuditEntry> getAndSet(BlockingQueue<PasswordAuditEntry> queue);
	BlockingQueue<PasswordAuditEntry> get();
}
