/*
 * Exercises MBeanUtils against the platform MBean server and against the JMX endpoints that
 * EapStandIn runs. Local proxies are checked for calls, equality, hashCode and toString;
 * connectToJMXServer is checked over HTTPS, over plain HTTP when an insecure-transport property is
 * set while a JBossEAPServer is built, and over an older transport when the HTTP endpoint is
 * stopped. Tests that change process-wide state, the default SSL socket factory, the
 * AppServerUtils instance or the JMX HTTP endpoint, restore it in finally blocks.
 */
package com.syratec.jmx;

import static org.junit.Assert.*;

import com.syratec.settings.AppServerUtils;
import com.syratec.settings.impl.JBossEAPServer;

import java.lang.management.ManagementFactory;
import java.net.ConnectException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.EapStandIn;

public class MBeanUtilsTest {

    private static final String LOGGING = "java.util.logging:type=Logging";
    /**
     * This JVM's runtime name; a remote connection returning the same value reaches this same
     * process.
     */
    private static final String RUNTIME_NAME = ManagementFactory.getRuntimeMXBean().getName();

    /** Operations of the platform's logging MBean. */
    public interface LoggingOperations {
        /**
         * Matches the getLoggerLevel operation that remoteProxiesAndInvoke also calls by name with
         * a String signature.
         */
        String getLoggerLevel(String loggerName);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        EapStandIn.start();
    }

    /**
     * Reads the Name attribute of the runtime MBean over the given connection.
     */
    private static Object runtimeName(JMXConnector conn) throws Exception {
        return conn.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "Name");
    }

    @Test
    public void localProxy() throws Exception {
        MBeanServerConnection mbs = MBeanUtils.get().getMBeanServerThis();
        LoggingOperations ops = MBeanUtils.getInterface(mbs, LOGGING, LoggingOperations.class);
        assertEquals(java.util.logging.Logger.getLogger("").getLevel().getName(), ops.getLoggerLevel(""));
        // Proxies for the same name and connection are expected equal whether built from a string
        // or an ObjectName; a different name or a non-proxy object is not equal.
        assertEquals(ops, MBeanUtils.getInterface(mbs, new ObjectName(LOGGING), LoggingOperations.class));
        assertNotEquals(ops, MBeanUtils.getInterface(mbs, "java.lang:type=Memory", LoggingOperations.class));
        assertNotEquals(ops, "proxy");
        // hashCode is expected to be the ObjectName hash plus the connection hash.
        assertEquals(new ObjectName(LOGGING).hashCode() + mbs.hashCode(), ops.hashCode());
        assertTrue(ops.toString().startsWith("MBeanProxy[name: " + LOGGING + ", conn: "));
        try {
            // A string that is not a valid ObjectName is expected to surface as
            // IllegalArgumentException.
            MBeanUtils.getInterface(mbs, "not an object name", LoggingOperations.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void newHttpTransport() throws Exception {
        // A connection id starting with https: shows the HTTP transport was used over TLS.
        try (JMXConnector conn = MBeanUtils.connectToJMXServer("localhost", 30)) {
            assertTrue(conn.getConnectionId().startsWith("https:"));
            assertEquals(RUNTIME_NAME, runtimeName(conn));
            // Equal MBean counts confirm the remote server is this JVM's platform server.
            assertEquals(ManagementFactory.getPlatformMBeanServer().getMBeanCount(), conn.getMBeanServerConnection().getMBeanCount());
            try {
                // An unknown MBean gives InstanceNotFoundException across the remote connection.
                conn.getMBeanServerConnection().getAttribute(new ObjectName("five9:service=NoSuchService"), "Name");
                fail();
            } catch (InstanceNotFoundException expected) {
            }
        }
        // The current default factory is the one that let the connection above succeed, so it is
        // saved and restored in finally.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()); // server not trusted
        // With the JVM's default factory the handshake with the server is expected to fail.
        try (JMXConnector conn = MBeanUtils.connectToJMXServer("localhost", 30)) {
            fail();
        } catch (SSLHandshakeException expected) {
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        // The property is read only while JBossEAPServer is built, so it is cleared right away and
        // the installed instance keeps the setting, as the http: id below shows.
        System.setProperty("vcc.jmx.client.useInsecureTransport", "true");
        AppServerUtils.setInstance(new JBossEAPServer());
        System.clearProperty("vcc.jmx.client.useInsecureTransport");
        try (JMXConnector conn = MBeanUtils.connectToJMXServer("localhost")) {
            assertTrue(conn.getConnectionId().startsWith("http:"));
            assertEquals(RUNTIME_NAME, runtimeName(conn));
        } finally {
            // Restores the default instance so later tests connect with the secure transport
            // again.
            AppServerUtils.setDefaultInstance();
        }
    }

    @Test
    public void fallbackToOldTransport() throws Exception {
        EapStandIn standIn = EapStandIn.start();
        // Stops only the HTTP JMX endpoint so the connector has to fall back to another transport.
        standIn.stopJmxHttp();
        try {
            try (JMXConnector conn = MBeanUtils.connectToJMXServer("localhost")) {
                // An id not starting with http shows the old transport carried the connection.
                assertFalse(conn.getConnectionId().startsWith("http"));
                assertEquals(RUNTIME_NAME, runtimeName(conn));
            }
            // As above, the setting is captured when this JBossEAPServer is built, so clearing the
            // property afterwards does not affect noFallback.
            System.setProperty("vcc.jmx.client.disableFallbackToOldTransport", "true");
            JBossEAPServer noFallback = new JBossEAPServer();
            System.clearProperty("vcc.jmx.client.disableFallbackToOldTransport");
            try (JMXConnector conn = noFallback.connectToJMXServer("localhost")) {
                // The ConnectException may come from connectToJMXServer itself or from this first
                // call, since both are inside the try.
                conn.getMBeanServerConnection().getMBeanCount();
                fail();
            } catch (ConnectException e) {
                assertTrue(e.getCause().getMessage().startsWith("Connection refused"));
            }
        } finally {
            // Restarts the HTTP endpoint even when the test fails, since other tests connect
            // through it.
            standIn.startJmxHttp();
        }
    }

    @Test
    public void remoteProxiesAndInvoke() throws Exception {
        String level = java.util.logging.Logger.getLogger("").getLevel().getName();
        // Given a host name instead of a connection, MBeanUtils opens the remote connection
        // itself.
        assertEquals(level, MBeanUtils.getInterface("localhost", LOGGING, LoggingOperations.class).getLoggerLevel(""));
        LoggingOperations timed = MBeanUtils.get().getInterfaceThis("localhost", LOGGING, LoggingOperations.class, 30);
        assertEquals(level, timed.getLoggerLevel(""));
        // Proxies for the same host and name are expected equal even when one was built with a
        // timeout.
        assertEquals(MBeanUtils.getInterface("localhost", LOGGING, LoggingOperations.class), timed);
        assertTrue(timed.toString().startsWith("MBeanProxy[name: " + LOGGING + ", host: localhost"));
        // invoke takes parameter values and their type names as parallel arrays, here one String.
        assertEquals(level, MBeanUtils.invoke("localhost", LOGGING, "getLoggerLevel", new Object[]{""}, new String[]{String.class.getName()}));
    }
}
