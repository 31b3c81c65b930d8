/*
 * Pools remote JMX connectors per target URL and response timeout, and hands callers per-call
 * wrappers that share the pooled connectors. createConnection finds or creates a Host under the
 * hosts monitor, and Host.getConnection either reuses the least-loaded connector, pinging it
 * first, or opens a new one. A per-connection latch makes other callers wait while one thread
 * connects or checks. Closing a wrapper lowers the use count, and idle connectors are kept for a
 * background reaper to close later. The lock order is always the hosts monitor first, then a
 * Host's lock; slow network work runs with neither held.
 */
package com.syratec.settings.impl;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.jboss.logging.Logger;
import org.jboss.remotingjmx.Util;

/**
 * Registered as an MBean whose read-only attributes expose the tuning fields below and whose
 * operation dumps the pool.
 */
@MBean(description = "JMX Connection Factory", objectName = JMXConnectionFactory.OBJECT_NAME)
public class JMXConnectionFactory {
    public static final String OBJECT_NAME = "five9:service=JMXConnectionFactory";
    private static final Logger log = Logger.getLogger(JMXConnectionFactory.class);

    /**
     * Each setting is read once from a system property when the object is built.
     * Integer.getInteger falls back to the default when the property is missing or not a valid
     * integer.
     */
    @MBeanFieldAttribute(name = "defaultConnectTimeout", writable = false)
    private final int defaultConnectTimeout = Integer.getInteger("vcc.remote-jmx.defaultConnectTimeout", 60);
    @MBeanFieldAttribute(name = "defaultResponseTimeout", writable = false)
    private final int defaultResponseTimeout = Integer.getInteger("vcc.remote-jmx.defaultResponseTimeout", 3600);
    @MBeanFieldAttribute(name = "threadPoolCoreSize", writable = false)
    private final int threadPoolCoreSize = Integer.getInteger("vcc.remote-jmx.threadPoolCoreSize", 16);
    @MBeanFieldAttribute(name = "maxConnectionsPerHost", writable = false)
    private final int maxConnectionsPerHost = Integer.getInteger("vcc.remote-jmx.maxConnectionsPerHost", 50);
    @MBeanFieldAttribute(name = "maxConnectionsInUseCount", writable = false)
    private final int maxConnectionsInUseCount = Integer.getInteger("vcc.remote-jmx.maxConnectionsInUseCount", 50);
    @MBeanFieldAttribute(name = "maxConnectionsIdleTimeSecs", writable = false)
    private final int maxConnectionsIdleTimeSecs = Integer.getInteger("vcc.remote-jmx.maxConnectionsIdleTimeSecs", 300);
    @MBeanFieldAttribute(name = "reaperIntervalSecs", writable = false)
    private final int reaperIntervalSecs = Integer.getInteger("vcc.remote-jmx.connectionsReaperIntervalSecs", 20);
    @MBeanFieldAttribute(name = "allowParallelConnections", writable = false)
    private final boolean allowParallelConnections = getBooleanProp("vcc.remote-jmx.allowParallelConnections", true);
    @MBeanFieldAttribute(name = "alwaysVerifyConnections", writable = false)
    private final boolean alwaysVerifyConnections = getBooleanProp("vcc.remote-jmx.alwaysVerifyConnections", true);

    /**
     * An unset property yields defaultValue, but any set value other than a case-insensitive
     * "true" yields false. For example, "yes" gives false even when the default is true.
     */
    private static boolean getBooleanProp(String name, boolean defaultValue) {
        final String val = System.getProperty(name);
        return val != null ? Boolean.parseBoolean(val) : defaultValue;
    }

    /**
     * Pool threads and the reaper share this group and are daemons, so they do not keep the JVM
     * alive.
     */
    private final ThreadGroup threadGroup = new ThreadGroup("RemoteJmxThreads");
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The number is the pool size plus one at creation time. The "/Idle" suffix is
            // required, because the hooks below cut the name at the first '/'.
            Thread t = new Thread(threadGroup, r,
                "RemoteJmx-" + (executor.getPoolSize() + 1) + "/Idle");
            t.setDaemon(true);
            return t;
        }
    };
    /**
     * A SynchronousQueue holds no tasks, so each submission goes to an idle thread or starts a new
     * one, with no upper bound. Threads above the core size exit after 60 idle seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(threadPoolCoreSize, Integer.MAX_VALUE, 60,
        TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // Runs on the worker thread just before a task and marks it "/Active" in thread dumps.
            // afterExecute switches it back to "/Idle".
            String s = Thread.currentThread().getName();
            s = s.substring(0, s.indexOf('/'));
            Thread.currentThread().setName(s + "/Active");
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            String s = Thread.currentThread().getName();
            s = s.substring(0, s.indexOf('/'));
            Thread.currentThread().setName(s + "/Idle");
        }
    };

    private final JMXConnectorProvider jmxProvider;

    /**
     * One map is built per Host and passed to both newJMXConnector and connect. The response
     * timeout goes under its own key, and all three connect-phase timeouts get
     * defaultConnectTimeout. The pool executor is passed so the remoting layer runs its work on
     * it. The map is unmodifiable because it is shared by every connector of the Host.
     */
    private Map<String, Object> createJMXProviderEnvironment(int responseTimeoutSecs) {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("org.jboss.remoting-jmx.timeout", responseTimeoutSecs);
        env.put(Util.Timeout.CONNECTION.toString(), defaultConnectTimeout);
        env.put(Util.Timeout.CHANNEL.toString(), defaultConnectTimeout);
        env.put(Util.Timeout.VERSIONED_CONNECTION.toString(), defaultConnectTimeout);
        env.put(Executor.class.getName(), executor);
        return Collections.unmodifiableMap(env);
    }

    /**
     * Holds one Host per URL and timeout pair. Guarded by its own monitor, which is always taken
     * before any Host lock.
     */
    private final Map<HostKey, Host> hosts = new HashMap<HostKey, Host>();

    /**
     * Takes the hosts monitor and then each Host lock, the same order IntConnection.close and the
     * reaper use. Appending a host calls Host.toString, which locks again; that works because
     * ReentrantLock is reentrant.
     */
    @MBeanOperation(description = "Show pool state", impactType = MBeanOperation.ImpactType.INFO)
    public String showPoolState() {
        StringBuilder sb = new StringBuilder(2 * 1024);
        synchronized (hosts) {
            sb.append("Hosts (size=").append(hosts.size()).append(") {\n");
            for (Host host : hosts.values()) {
                host.lock.lock();
                try {
                    sb.append("    ").append(host).append(" {\n");
                    for (IntConnection conn : host.list) {
                        sb.append("        ").append(conn).append('\n');
                    }
                    sb.append("    }\n");
                } finally {
                    host.lock.unlock();
                }
            }
            sb.append("}\n");
        }
        return sb.toString();
    }

    /**
     * Equality covers both fields, so one URL asked for with timeouts of 30 and 3600 gets two
     * separate Hosts and pools.
     */
    static class HostKey {
        final JMXServiceURL url;
        final int responseTimeoutSecs;

        HostKey(JMXServiceURL url, int responseTimeoutSecs) {
            this.url = url;
            this.responseTimeoutSecs = responseTimeoutSecs;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            result = prime * result + responseTimeoutSecs;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HostKey other = (HostKey) obj;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            if (responseTimeoutSecs != other.responseTimeoutSecs)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "url=" + url + ", timeout=" + responseTimeoutSecs;
        }
    }

    /**
     * INIT lasts until connect succeeds. CLOSED is set before the underlying connector is closed.
     */
    enum ConState {INIT, CONNECTED, CLOSED}

    /**
     * A per-caller handle around a shared IntConnection. Closing it once hands the close on to the
     * IntConnection, which lowers the pool's use count.
     */
    static class ExtConnection extends JMXConnectorWrapper {
        /**
         * Records the allocating stack, so a handle that is collected without being closed can be
         * logged with its origin.
         */
        private final Exception allocatorTrace;
        private volatile boolean isClosed;

        public ExtConnection(JMXConnector connector) {
            this.connector = connector;
            allocatorTrace = new Exception();
            isClosed = false;
        }

        /**
         * A repeated close returns early, so the pool's use count is lowered only once per handle.
         */
        @Override
        public void close() throws IOException {
            if (isClosed)
                return;
            isClosed = true;

            connector.close();
        }

        @Override
        protected void finalize() {
            if (!isClosed) {
                log.warn("Connector was not closed. con " + connector, allocatorTrace);
                safeClose(connector);
            }
        }

    }

    /**
     * Passes every JMXConnector call to connector. The field is non-final because IntConnection
     * assigns it only after a successful connect.
     */
    static class JMXConnectorWrapper implements JMXConnector {
        JMXConnector connector = null;

        public JMXConnectorWrapper() {
        }

        public JMXConnectorWrapper(JMXConnector connector) {
            this.connector = connector;
        }

        @Override
        public void connect() throws IOException {
            connector.connect();
        }

        @Override
        public void connect(Map<String, ?> env) throws IOException {
            connector.connect(env);
        }

        @Override
        public MBeanServerConnection getMBeanServerConnection() throws IOException {
            return connector.getMBeanServerConnection();
        }

        @Override
        public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
            return connector.getMBeanServerConnection(delegationSubject);
        }

        @Override
        public void close() throws IOException {
            connector.close();
        }

        @Override
        public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter,
                                                      Object handback) {
            connector.addConnectionNotificationListener(listener, filter, handback);
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException {
            connector.removeConnectionNotificationListener(listener);
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback)
            throws ListenerNotFoundException {
            connector.removeConnectionNotificationListener(l, f, handback);
        }

        @Override
        public String getConnectionId() throws IOException {
            return connector.getConnectionId();
        }


    }

    /**
     * A pooled connector shared by several callers. The use count, timestamp, latch and exceptions
     * are read and written under the owning Host's lock, apart from the waits and reads in
     * getConnection after the latch is released.
     */
    class IntConnection extends JMXConnectorWrapper {
        final HostKey key;
        /**
         * Starts at one, counting the caller that creates the connection.
         */
        int inUseCounter = 1;
        volatile ConState state = ConState.INIT;
        long lastTouchTs = System.currentTimeMillis();

        /**
         * Non-null while one thread connects or checks this connector. That thread counts it down
         * and sets it to null; other callers wait on the copy they grabbed.
         */
        CountDownLatch latch = new CountDownLatch(1);
        IOException connectException = null;
        IOException checkException = null;

        IntConnection(HostKey key) {
            this.key = key;
        }

        /**
         * Closes the connector only when removeConnection reports no remaining users and no idle
         * keeping, or when the Host has already left the map. The hosts monitor is held so
         * removeConnection may drop the Host from the map.
         */
        @Override
        public void close() throws IOException {
            final boolean doClose;
            synchronized (hosts) {
                Host host = hosts.get(key);
                doClose = host == null || host.removeConnection(this);
            }
            if (doClose) {
                log.tracef("Closing connection %s", this);
                state = ConState.CLOSED;
                connector.close();
            }
        }

        @Override
        public String toString() {
            return "Connection[" + key + ", inUse=" + inUseCounter + ", state=" + state +
                ", touched " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastTouchTs) +
                " secs ago]";
        }

        /**
         * Warns and closes only connectors left CONNECTED. INIT and CLOSED ones have nothing open
         * to release.
         */
        @Override
        protected void finalize() {
            if (ConState.CONNECTED == state) {
                log.warn("JMX connection " + this + " was not closed. Connector is " + connector +
                    " connectException " + connectException + " checkException" + checkException);
                safeClose(connector);
            }
        }

    }

    /**
     * Owns the connections for one key. The list and each connection's counters change only under
     * lock.
     */
    class Host {
        final HostKey key;
        final Map<String, Object> environment;
        final Lock lock = new ReentrantLock();
        final Collection<IntConnection> list = new LinkedList<IntConnection>();

        Host(HostKey key) {
            this.key = key;
            this.environment = createJMXProviderEnvironment(key.responseTimeoutSecs);
        }

        /**
         * Loops until it returns a connected, verified connection or throws. A failed liveness
         * check causes a retry; a failed connect or a wait timeout throws. Connectors that must be
         * closed are collected and closed after the lock is released.
         */
        IntConnection getConnection() throws IOException {
            log.tracef("%s: getting connection", this);

            while (true) {
                final IntConnection conn;
                JMXConnector connToClose = null;
                final CountDownLatch latchToWait;

                lock.lock();
                try {
                    IntConnection c = null;
                    // Finds the connection with the lowest use count, keeping the first one on
                    // ties because the test is a strict less-than.
                    for (IntConnection c2 : list) {
                        if (c == null || c2.inUseCounter < c.inUseCounter)
                            c = c2;
                    }
                    // With both limits at 50, a list with counts [3,1,1] reuses the first count-1
                    // connection. If ten connections are all at 50, a new one is opened. Once the
                    // list holds 50 connections, the least-loaded one is reused even if its count
                    // is 50 or more.
                    if (c != null && (c.inUseCounter < maxConnectionsInUseCount
                        || list.size() >= maxConnectionsPerHost)) {
                        // use existing connection
                        log.tracef("%s: reusing connection %s", this, c);
                        conn = c;
                        conn.inUseCounter++;

                        // A ping runs on every reuse when alwaysVerifyConnections is set,
                        // otherwise only when the connection was idle (its count just became 1).
                        // When a latch already exists, another thread is connecting or checking,
                        // so this caller skips the ping and waits on that latch below.
                        if ((alwaysVerifyConnections || conn.inUseCounter == 1) && conn.latch == null) {
                            conn.latch = new CountDownLatch(1);
                            conn.checkException = null;
                            try {
                                // The lock is released for the network round trip so other callers
                                // of this Host are not blocked. The connection stays listed and
                                // findable, and its latch tells them to wait.
                                lock.unlock();
                                try {
                                    conn.connector.getMBeanServerConnection().getMBeanCount();
                                } finally {
                                    lock.lock();
                                }
                            } catch (Throwable t) {
                                // A dead connection is unlisted at once so no new caller picks it.
                                // It is closed only when no caller still counts on it.
                                list.remove(conn);
                                conn.checkException = t instanceof IOException ? (IOException) t :
                                    new IOException("Exception when checking connection " + conn, t);
                                conn.inUseCounter--;
                                if (conn.inUseCounter == 0) {
                                    conn.state = ConState.CLOSED;
                                    connToClose = conn.connector;
                                }
                            } finally {
                                conn.latch.countDown();
                                conn.latch = null;
                            }
                        }
                    } else {
                        // create new connection
                        log.tracef("%s: creating new connection", this);
                        // The connection is listed before connecting so concurrent callers can
                        // find it and wait on its latch instead of opening more connections.
                        conn = new IntConnection(key);
                        list.add(conn);

                        JMXConnector jmxConn = null;
                        try {
                            // When parallel connections are disabled, the lock stays held through
                            // connect, so connects to this Host run one at a time.
                            if (allowParallelConnections)
                                lock.unlock();
                            try {
                                jmxConn = jmxProvider.newJMXConnector(key.url, environment);
                                jmxConn.connect(environment);
                            } finally {
                                if (allowParallelConnections)
                                    lock.lock();
                            }
                            conn.connector = jmxConn;
                            conn.state = ConState.CONNECTED;
                        } catch (Throwable t) {
                            list.remove(conn);
                            IOException io = t instanceof IOException ? (IOException) t :
                                new IOException("Exception when connecting to " + key.url, t);
                            conn.connectException = io;
                            // Closes a connector that was created but failed to connect, after the
                            // lock is released. jmxConn is null if creation itself failed.
                            connToClose = jmxConn;
                            throw io;
                        } finally {
                            // Runs on both success and failure, so waiters always wake and then
                            // read connectException.
                            conn.latch.countDown();
                            conn.latch = null;
                        }
                    }
                    conn.lastTouchTs = System.currentTimeMillis();
                    // For the thread that did the connect or check, this is null because it just
                    // cleared the latch, so only other callers wait.
                    latchToWait = conn.latch;
                } finally {
                    lock.unlock();
                    safeClose(connToClose);
                }

                // if another thread is still connecting or checking, wait for its latch
                connToClose = null;
                try {
                    if (latchToWait != null) {
                        try {
                            // Waits up to the key's response timeout. A timeout or interrupt
                            // becomes an IOException, and the catch below gives back this caller's
                            // use.
                            if (latchToWait.await(key.responseTimeoutSecs, TimeUnit.SECONDS)) {
                                // ok - connection was initialized
                            } else {
                                throw new IOException("Waiting connection " + conn.key + " timed out (" +
                                    key.responseTimeoutSecs + "secs)");
                            }
                        } catch (InterruptedException e) {
                            throw new IOException("Interrupted", e);
                        }

                        // The connecting or checking thread failed, so this waiter gives back its
                        // use. The last user closes the connector.
                        if (conn.connectException != null || conn.checkException != null) {
                            lock.lock();
                            try {
                                conn.inUseCounter--;
                                if (conn.inUseCounter == 0) {
                                    conn.state = ConState.CLOSED;
                                    connToClose = conn.connector;
                                }
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                } catch (IOException e) {
                    // TODO duplicated code
                    lock.lock();
                    try {
                        conn.inUseCounter--;
                        if (conn.inUseCounter == 0) {
                            conn.state = ConState.CLOSED;
                            connToClose = conn.connector;
                        }
                    } finally {
                        lock.unlock();
                    }
                    throw e;
                } finally {
                    safeClose(connToClose);
                }

                // Failed connects are thrown to the caller. Failed checks fall through and loop,
                // so the next pass can pick another connection or open a new one.
                if (conn.connectException != null)
                    throw conn.connectException;
                if (conn.checkException == null) {
                    log.tracef("%s: returning connection %s", this, conn);
                    return conn;
                }
                // retry if test-connection check failed
                log.tracef("%s: check returned with %s, try to get new connection...", this, conn.checkException);
            }
        }

        /**
         * Called from IntConnection.close with the hosts monitor held. It returns true only when
         * the caller must close the connector.
         */
        boolean removeConnection(IntConnection conn) {
            lock.lock();
            try {
                conn.inUseCounter--;
                // With idle keeping on, the last release leaves the connection listed and resets
                // its timestamp, so the reaper measures idleness from now. With
                // maxConnectionsIdleTimeSecs of 0, the last release closes it at once.
                if (conn.inUseCounter > 0 || (maxConnectionsIdleTimeSecs > 0 && list.contains(conn))) {
                    conn.lastTouchTs = System.currentTimeMillis();
                    return false;
                }
                list.remove(conn);
                // An empty Host leaves the map. The caller holds the hosts monitor, which makes
                // this map change safe.
                if (list.isEmpty())
                    hosts.remove(key);
                return true;
            } finally {
                lock.unlock();
            }
        }

        /**
         * The caller iterates hosts under the hosts monitor and passes its iterator, so an emptied
         * Host is removed through the iterator without a concurrent-modification error. The
         * expired connections are returned to be closed outside all locks.
         */
        Collection<IntConnection> removeExpiredConnections(Iterator<Host> hostsIter) {
            Collection<IntConnection> expiredConns = new ArrayList<IntConnection>();
            lock.lock();
            try {
                long now = System.currentTimeMillis();
                Iterator<IntConnection> it = list.iterator();
                while (it.hasNext()) {
                    IntConnection conn = it.next();
                    // Only unused connections expire. With 300 seconds, a connection touched at T
                    // expires once now is at least T plus 300000 ms.
                    if (conn.inUseCounter == 0 &&
                        conn.lastTouchTs + maxConnectionsIdleTimeSecs * 1000 <= now) {
                        expiredConns.add(conn);
                        it.remove();
                    }
                }
                if (list.isEmpty())
                    hostsIter.remove();
            } finally {
                lock.unlock();
            }
            return expiredConns;
        }

        @Override
        public String toString() {
            lock.lock();
            try {
                return "Host[" + key + ", connections=" + list.size() + "]";
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * A daemon loop that closes connections left idle too long. An interrupt during the sleep ends
     * it.
     */
    class ReaperThread extends Thread {

        ReaperThread() {
            super(threadGroup, "JMXConnectionsReaper");
            setDaemon(true);
        }

        @Override
        public void run() {
            log.tracef("Started");
            while (true) {
                try {
                    Thread.sleep(reaperIntervalSecs * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                // Expired connections are collected under the locks and closed afterwards, so a
                // slow close never blocks other callers.
                Collection<IntConnection> expiredConns = new ArrayList<IntConnection>();
                synchronized (hosts) {
                    Iterator<Host> it = hosts.values().iterator();
                    while (it.hasNext()) {
                        final Host host = it.next();
                        expiredConns.addAll(host.removeExpiredConnections(it));
                    }
                }
                if (!expiredConns.isEmpty()) {
                    for (IntConnection conn : expiredConns) {
                        log.tracef("Closing expired connection %s", conn);
                        try {
                            conn.state = ConState.CLOSED;
                            conn.connector.close();
                        } catch (IOException e) {
                            log.trace("Exception on close", e);
                        }
                    }
                }
            }
        }

    }

    public JMXConnectionFactory(JMXConnectorProvider jmxProvider) {
        this.jmxProvider = jmxProvider;
        log.info("JMXConnectionsFactory configuration:" +
            "\ndefaultConnectTimeout = " + defaultConnectTimeout +
            "\ndefaultResponseTimeout = " + defaultResponseTimeout +
            "\nthreadPoolCoreSize = " + threadPoolCoreSize +
            "\nmaxConnectionsPerHost = " + maxConnectionsPerHost +
            "\nmaxConnectionsInUseCount = " + maxConnectionsInUseCount +
            "\nmaxConnectionsIdleTimeSecs = " + maxConnectionsIdleTimeSecs +
            "\nreaperIntervalSecs = " + reaperIntervalSecs +
            "\nallowParallelConnections = " + allowParallelConnections
        );
        // The reaper starts only when both idle expiry and the check interval are positive.
        // Otherwise, idle connections stay until reused.
        if (maxConnectionsIdleTimeSecs > 0 && reaperIntervalSecs > 0) {
            new ReaperThread().start();
        }
    }

    /**
     * A negative timeout selects defaultResponseTimeout, while zero is kept as given. The returned
     * handle must be closed to release its share of the pooled connector.
     */
    public JMXConnector createConnection(final JMXServiceURL url, int responseTimeoutSecs) throws IOException {
        log.tracef("createConnection(%s, %s)", url, responseTimeoutSecs);

        if (responseTimeoutSecs < 0)
            responseTimeoutSecs = defaultResponseTimeout;

        final HostKey key = new HostKey(url, responseTimeoutSecs);

        Host host;
        // Host creation happens under the monitor, so concurrent callers with the same key share
        // one Host.
        synchronized (hosts) {
            host = hosts.get(key);
            if (host == null) {
                host = new Host(key);
                hosts.put(key, host);
            }
        }

        final IntConnection conn;
        try {
            conn = host.getConnection();
        } catch (IOException e) {
            synchronized (hosts) {
                host.lock.lock();
                try {
                    // After a failure, the Host is removed only if it holds no connections, so
                    // other callers' pooled connections stay reachable.
                    if (host.list.isEmpty())
                        hosts.remove(key);
                } finally {
                    host.lock.unlock();
                }
            }
            throw e;
        }
        log.tracef("createConnection - returning %s", conn);
        return new ExtConnection(conn);
    }

    /**
     * Skips null and logs an IOException at trace level instead of throwing, so cleanup in finally
     * blocks cannot hide the original exception.
     */
    private static void safeClose(JMXConnector connector) {
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                log.trace("Exception on close", e);
            }
        }
    }
}
