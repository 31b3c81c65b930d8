/*
 * Checks the lifecycle of the static EventLoggerHolder: create installs a logger whose thread
 * comes from the given factory, a second create replaces it and stops the old thread, and delete
 * clears it and stops the last thread. log passes the current logger to the callback, and with
 * none installed it must not call the callback at all.
 */
package com.syratec.audit.event.logger;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class EventLoggerHolderTest {

    @Test
    public void createLogReplaceDelete() {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The factory records every thread it makes, so threads.get(i) is the thread behind the
        // i-th created logger and its liveness can be checked.
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "event-logger-" + threads.size());
            threads.add(t);
            return t;
        };
        EventLoggerHolder.create(3, "host-a", Collections.emptyMap(), Collections.emptyMap(), factory);
        EventLogger first = EventLoggerHolder.get();
        assertNotNull(first);
        assertTrue(threads.get(0).isAlive());
        AtomicReference<EventLogger> logged = new AtomicReference<>();
        EventLoggerHolder.log(logged::set);
        assertSame(first, logged.get());

        EventLoggerHolder.create(3, "host-a", Collections.emptyMap(), Collections.emptyMap(), factory);
        assertNotSame(first, EventLoggerHolder.get());
        // Liveness is checked as soon as create returns, so the old thread is expected to have
        // ended before create gives control back.
        assertFalse(threads.get(0).isAlive());
        assertTrue(threads.get(1).isAlive());

        EventLoggerHolder.delete();
        assertNull(EventLoggerHolder.get());
        assertFalse(threads.get(1).isAlive());
        EventLoggerHolder.log(l -> fail());
    }
}
