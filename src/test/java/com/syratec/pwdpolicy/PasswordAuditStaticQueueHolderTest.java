package com.syratec.pwdpolicy;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class PasswordAuditStaticQueueHolderTest {

    @Test
    public void queueHeldAndReplaced() throws Exception {
        PasswordAuditQueueHolder holder = PasswordAuditStaticQueueHolder.INSTANCE;
        BlockingQueue<PasswordAuditEntry> queue = new LinkedBlockingQueue<>();
        assertNull(holder.getAndSet(queue));
        PasswordAuditEntry entry = PasswordAuditEntry.builder().userId(1).domainId(2).username("u").password("secret").build();
        holder.get().put(entry);
        assertSame(queue, holder.getAndSet(null));
        assertSame(entry, queue.take());
        assertFalse(entry.toString().contains("secret"));
    }
}
