/*
 * Pools management client connections to the native management port on localhost, shares them
 * among callers and reports their state through JMX. createClient goes through getConnection,
 * which, under one lock, either reuses the least-used pooled Connection or opens a new one and
 * probes it with a whoami operation. Callers that pick a Connection whose connect attempt is still
 * running wait on its latch and then rethrow its connect failure, if any. Closing a Connection
 * only releases one use. The reaper thread started by the constructor later closes connections
 * that have sat unused past the idle limit.
 */
package com.syratec.settings.impl;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.Operation;
import org.jboss.as.controller.client.OperationMessageHandler;
import org.jboss.as.controller.client.OperationResponse;
import org.jboss.dmr.ModelNode;
import org.jboss.logging.Logger;
import org.jboss.threads.AsyncFuture;

@MBean(description = "Management Client Factory", objectName = ModelControllerClientFactory.OBJECT_NAME)
public class ModelControllerClientFactory {

    public static final String OBJECT_NAME = "five9:service=ManagementClientFactory";

    private static final Logger LOG = Logger.getLogger(ModelControllerClientFactory.class);

    /**
     * In milliseconds (default 30 s). Used both when creating the client and as the longest time a
     * caller waits on another caller's connect attempt.
     */
    @MBeanFieldAttribute(name = "connectionTimeout", writable = false)
    private final int connectionTimeout =
            Integer.getInteger("vcc.model-controller.connectionTimeout", 30_000);

    /**
     * Caps the pool size only when a new connection is opened for a busy pool; an empty pool
     * always gets one.
     */
    @MBeanFieldAttribute(name = "maxConnections", writable = false)
    private final int maxConnections = Integer.getInteger("vcc.model-controller.maxConnections", 50);

    /**
     * When even the least-used connection has reached this count, a new connection is opened if
     * the pool has room; otherwise the least-used one is shared past this count.
     */
    @MBeanFieldAttribute(name = "maxConnectionsInUseCount", writable = false)
    private final int maxConnectionsInUseCount =
            Integer.getInteger("vcc.model-controller.maxConnectionsInUseCount", 50);

    /**
     * A positive value lets the reaper close unused connections after this many seconds. A
     * negative value makes the last close() of a connection close its client at once.
     */
    @MBeanFieldAttribute(name = "maxConnectionsIdleTimeSecs", writable = false)
    private final int maxConnectionsIdleTimeSecs =
            Integer.getInteger("vcc.model-controller.maxConnectionsIdleTimeSecs", 300);

    /**
     * Seconds slept between reaper passes, multiplied by 1000 before Thread.sleep.
     */
    @MBeanFieldAttribute(name = "reaperIntervalSecs", writable = false)
    private final int reaperIntervalSecs =
            Integer.getInteger("vcc.model-controller.connectionsReaperIntervalSecs", 20);

    /**
     * When true, the lock is released while a new connection is opened, so other callers are not
     * blocked by a slow connect.
     */
    @MBeanFieldAttribute(name = "allowParallelConnections", writable = false)
    private final boolean allowParallelConnections = getBooleanProp("vcc.model-controller.allowParallelConnections", true);

    {
        // Runs after the field initializers above, so every logged value has already been read
        // from the system properties.
        LOG.info("ModelControllerClientFactory configuration:" +
         "\nconnectionTimeout = " + connectionTimeout +
         "\nmaxConnections = " + maxConnections +
         "\nmaxConnectionsInUseCount = " + maxConnectionsInUseCount +
         "\nmaxConnectionsIdleTimeSecs = " + maxConnectionsIdleTimeSecs +
         "\nreaperIntervalSecs = " + reaperIntervalSecs +
         "\nallowParallelConnections = " + allowParallelConnections);
    }

    /**
     * Falls back to the default only when the property is absent; any present value other than
     * "true" (case-insensitive) gives false.
     */
    private static boolean getBooleanProp(String name, boolean defaultValue) {
        String val = System.getProperty(name);
        return val != null ? Boolean.parseBoolean(val) : defaultValue;
    }

    private final int managementNativePort;
    /**
     * Guards the list and each Connection's inUseCounter, lastTouchTs and latch field.
     */
    private final Lock lock = new ReentrantLock();
    private final Collection<Connection> list = new LinkedList<>();

    @MBeanOperation(description = "Show pool state", impactType = MBeanOperation.ImpactType.INFO)
    public String showPoolState() {
        StringBuilder out = new StringBuilder(2048);
        lock.lock();
        try {
            out.append("Connections (size=").append(list.size()).append(") {\n");
            for (Connection conn : list) {
                out.append("    ").append(conn).append('\n');
            }
            out.append("}\n");
        } finally {
            lock.unlock();
        }
        return out.toString();
    }

    /**
     * Pool entry handed out to callers; one instance may be shared by several callers at once.
     * inUseCounter starts at 1 for the caller that creates it. The latch is released when that
     * caller's connect attempt ends, and connectException records a failure so that waiting
     * callers rethrow it.
     */
    class Connection implements ModelControllerClient {
        int inUseCounter = 1;
        long lastTouchTs = System.currentTimeMillis();
        ModelControllerClient client = null;
        CountDownLatch latch = new CountDownLatch(1);
        IOException connectException = null;

        // ModelControllerClient

        @Override
        public ModelNode execute(ModelNode operation) throws IOException {
            return client.execute(operation);
        }

        @Override
        public ModelNode execute(Operation operation) throws IOException {
            return client.execute(operation);
        }

        @Override
        public ModelNode execute(ModelNode operation, OperationMessageHandler messageHandler) throws IOException {
            return client.execute(operation, messageHandler);
        }

        @Override
        public ModelNode execute(Operation operation, OperationMessageHandler messageHandler) throws IOException {
            return client.execute(operation, messageHandler);
        }

        @Override
        public OperationResponse executeOperation(Operation operation, OperationMessageHandler messageHandler) throws IOException {
            return client.executeOperation(operation, messageHandler);
        }

        @Override
        public AsyncFuture<ModelNode> executeAsync(ModelNode operation, OperationMessageHandler messageHandler) {
            return client.executeAsync(operation, messageHandler);
        }

        @Override
        public AsyncFuture<ModelNode> executeAsync(Operation operation, OperationMessageHandler messageHandler) {
            return client.executeAsync(operation, messageHandler);
        }

        @Override
        public AsyncFuture<OperationResponse> executeOperationAsync(Operation operation, OperationMessageHandler messageHandler) {
            return client.executeOperationAsync(operation, messageHandler);
        }

        @Override
        public void close() throws IOException {
            // Only when removeConnection reports this was the last use under a negative idle limit
            // is the underlying client closed; otherwise it stays pooled for reuse or for the
            // reaper.
            if (removeConnection(this)) {
                LOG.tracef("Closing connection %s", this);
                client.close();
            }
        }

        @Override
        public String toString() {
            return "Connection[inUse=" + inUseCounter + ", connected=" + (client != null)
                    + ", touched " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastTouchTs) + " secs ago]";
        }
    }

    private Connection getConnection() throws IOException {
        LOG.tracef("getting connection");
        Connection conn = null;

        CountDownLatch latchToWait;
        lock.lock();

        try {
            // Picks the connection with the lowest use count; on ties the earliest in the list
            // wins.
            for (Connection c : list) {
                if (conn == null || c.inUseCounter < conn.inUseCounter) {
                    conn = c;
                }
            }
            // Example with both limits at 50: least-used at 50 and 10 pooled means a new
            // connection; 50 pooled means reusing that one, which then rises to 51.
            if (conn == null || (conn.inUseCounter >= maxConnectionsInUseCount && list.size() < maxConnections)) {
                LOG.tracef("creating new connection");
                conn = new Connection();
                // Added before connecting, so that when the lock is dropped, concurrent callers
                // can pick this entry and wait on its latch.
                list.add(conn);
                try {
                    if (allowParallelConnections) {
                        // The inner finally re-locks, so the outer unlock below stays balanced
                        // even if connecting throws.
                        lock.unlock();
                    }
                    try {
                        ModelControllerClient client =
                                ModelControllerClient.Factory.create("localhost", managementNativePort,
                                        null, null, connectionTimeout);
                        // probe the connection before handing it out
                        ModelNode op = new ModelNode();
                        // A cheap request that confirms the connection works before it is pooled;
                        // on failure the client is closed before rethrowing.
                        op.get("operation").set("whoami");
                        try {
                            client.execute(op);
                        } catch (Throwable e) {
                            client.close();
                            throw e;
                        }
                        conn.client = client;
                    } finally {
                        if (allowParallelConnections) {
                            lock.lock();
                        }
                    }
                } catch (Throwable e) {
                    // Drops the failed entry and wraps any non-IOException so that the creator and
                    // every waiter see the same IOException.
                    list.remove(conn);
                    IOException io = e instanceof IOException ? (IOException) e
                            : new IOException("Exception when connecting", e);
                    conn.connectException = io;
                    throw io;
                } finally {
                    // Wakes waiting callers. Nulling the latch makes later reusers skip waiting,
                    // and the creator itself reads null just below.
                    conn.latch.countDown();
                    conn.latch = null;
                }
            } else {
                LOG.tracef("reusing connection %s", conn);
                ++conn.inUseCounter;
            }
            conn.lastTouchTs = System.currentTimeMillis();
            // Non-null only when a reused connection is still being opened by another caller.
            latchToWait = conn.latch;
        } finally {
            lock.unlock();
        }

        try {
            try {
                // await returns false when the timeout elapses before the creator finishes.
                if (latchToWait != null && !latchToWait.await(connectionTimeout, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Waiting connection " + conn + " timed out (" + connectionTimeout + "ms)");
                }
            } catch (InterruptedException e) {
                throw new IOException("Interrupted", e);
            }
        } catch (IOException e) {
            lock.lock();
            try {
                // Gives back the use taken above, since the caller gets no connection.
                --conn.inUseCounter;
            } finally {
                lock.unlock();
            }
            throw e;
        }
        // Reached by a waiter whose creator failed to connect.
        if (conn.connectException != null) {
            throw conn.connectException;
        }

        LOG.tracef("%s: returning connection %s", this, conn);
        return conn;
    }

    /**
     * Returns true only when the caller must close the underlying client itself.
     */
    private boolean removeConnection(Connection conn) {
        lock.lock();
        try {
            --conn.inUseCounter;

            if (conn.inUseCounter <= 0 && maxConnectionsIdleTimeSecs < 0) {
                list.remove(conn);
                return true;
            } else {
                conn.lastTouchTs = System.currentTimeMillis();
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only collects and unlinks expired connections under the lock; the slow client close happens
     * afterwards, in the reaper, without holding it.
     */
    private Collection<Connection> removeExpiredConnections() {
        Collection<Connection> expiredConns = new ArrayList<>();
        lock.lock();
        try {
            long now = System.currentTimeMillis();
            for (Iterator<Connection> it = list.iterator(); it.hasNext(); ) {
                Connection conn = it.next();
                // A connection qualifies when no caller holds it and it was last touched at least
                // the idle limit ago; for example, with 300 s, one released 300000 ms ago
                // qualifies.
                if (conn.inUseCounter == 0 && conn.lastTouchTs +
                        maxConnectionsIdleTimeSecs * 1000 <= now) {
                    expiredConns.add(conn);
                    it.remove();
                }
            }
        } finally {
            lock.unlock();
        }
        return expiredConns;
    }

    class ReaperThread extends Thread {

        ReaperThread() {
            // Daemon, so the reaper does not keep the JVM running.
            super(new ThreadGroup("ModelControllerClientFactoryThreads"), "ModelControllerConnectionsReaper");
            setDaemon(true);
        }

        @Override
        public void run() {
            LOG.tracef("Started");
            for (;;) {
                try {
                    // An interrupt while sleeping ends the loop and the thread.
                    Thread.sleep(reaperIntervalSecs * 1000);
                } catch (InterruptedException e) {
                    // stop
                    break;
                }
                for (Connection conn : removeExpiredConnections()) {
                    LOG.tracef("Closing expired connection %s", conn);
                    try {
                        // Close failures are ignored so one bad client does not stop the remaining
                        // ones from closing.
                        conn.client.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }

    public ModelControllerClientFactory(int managementNativePort) {
        this.managementNativePort = managementNativePort;
        // Without a positive idle limit and interval, no reaper runs and pooled connections are
        // never expired.
        if (maxConnectionsIdleTimeSecs > 0 && reaperIntervalSecs > 0) {
            new ReaperThread().start();
        }
    }

    public ModelControllerClient createClient() throws IOException {
        LOG.tracef("createClient");
        // Returns the pooled Connection itself; callers must close it to release their use.
        Connection conn = getConnection();
        LOG.tracef("createClient - returning %s", conn);
        return conn;
    }
}
