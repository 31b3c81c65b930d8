/*
 * Checks that connection factory settings appear as dynamic MBeans on the platform MBean server
 * once AppServerUtils.getInstance() has run, with a description, readable attributes and a
 * showPoolState operation. Missing names are dropped from bulk reads, and setting an attribute is
 * rejected.
 */
package com.syratec.jmx.dynamic;

import static org.junit.Assert.*;

import com.syratec.settings.AppServerUtils;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class DynamicMBeanAPITest {

    @Test
    public void connectionFactoriesShownAsMBeans() throws Exception {
        // Called only for its effect; the test expects it to have registered both factory MBeans.
        AppServerUtils.getInstance();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName jmx = new ObjectName("five9:service=JMXConnectionFactory");
        ObjectName mgmt = new ObjectName("five9:service=ManagementClientFactory");
        assertEquals("JMX Connection Factory", mbs.getMBeanInfo(jmx).getDescription());
        assertEquals(50, mbs.getAttribute(jmx, "maxConnectionsPerHost"));
        assertEquals(true, mbs.getAttribute(jmx, "allowParallelConnections"));
        assertEquals(30_000, mbs.getAttribute(mgmt, "connectionTimeout"));
        // One of the three names does not exist, so the returned list holds two entries instead of
        // the call failing.
        assertEquals(2, mbs.getAttributes(mgmt, new String[]{"maxConnections", "nothing", "reaperIntervalSecs"}).size());
        assertTrue(((String) mbs.invoke(jmx, "showPoolState", null, null)).startsWith("Hosts (size="));
        // Null and empty argument arrays are both accepted for a no-argument operation.
        assertTrue(((String) mbs.invoke(mgmt, "showPoolState", new Object[0], new String[0])).startsWith("Connections (size="));
        try {
            // Setting maxConnections throws AttributeNotFoundException, so these attributes cannot
            // be written through JMX.
            mbs.setAttribute(mgmt, new Attribute("maxConnections", 1));
            fail();
        } catch (AttributeNotFoundException expected) {
        }
    }
}
