package com.syratec.settings.impl;

import static org.junit.Assert.*;

import com.syratec.db.Connections;
import com.syratec.db.DataSourceStatistics;
import com.syratec.inf.interfaces.PropUtil;
import com.syratec.inf.jms.JMSLoginParams;
import com.syratec.jmx.MBeanUtils;
import com.syratec.settings.AppServer;
import com.syratec.settings.AppServerUtils;
import com.syratec.settings.DataSourceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.NameNotFoundException;

import org.hornetq.api.core.management.HornetQServerControl;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.jboss.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EapStandIn;

public class JBossEAPServerTest {

    private static final Logger LOG = Logger.getLogger(JBossEAPServerTest.class);
    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        EapStandIn.start();
        server = AppServerUtils.getInstance();
    }

    @Test
    public void serverResources() throws Exception {
        assertNotNull(server.getTransactionManager());
        assertNotNull(server.getUserTransaction());
        assertNotNull(server.getMailSession());
        assertNotNull(server.jndiLookup("java:/Five9AppDS"));
        try {
            server.jndiLookup("java:/NoSuchThing");
            fail();
        } catch (NameNotFoundException expected) {
        }
    }

    /** Sends a text through the destination and receives it again. */
    private static String roundTrip(Connection conn, javax.jms.Destination dest, String text) throws Exception {
        try {
            Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(dest);
            conn.start();
            session.createProducer(dest).send(session.createTextMessage(text));
            return ((TextMessage) consumer.receive(5000)).getText();
        } finally {
            conn.close();
        }
    }

    @Test
    public void jmsConnectionFactories() throws Exception {
        Connection conn = server.getLocalJmsConnectionFactory().createConnection(JMSLoginParams.USER, JMSLoginParams.HASH);
        TemporaryQueue queue = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
        assertEquals("local", roundTrip(conn, queue, "local"));

        TopicConnection topicConn = server.getLocalJmsTopicConnectionFactory().createTopicConnection(JMSLoginParams.USER, JMSLoginParams.HASH);
        Topic topic = topicConn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryTopic();
        assertEquals("topic", roundTrip(topicConn, topic, "topic"));

        for (boolean secure : new boolean[]{true, false}) {
            TopicConnectionFactory remote = server.getRemoteJmsTopicConnectionFactory(secure);
            assertEquals(PropUtil.getThisHostName(), ((HornetQConnectionFactory) remote).getStaticConnectors()[0].getParams().get("host"));
        }
    }

    @Test
    public void jmsTopics() throws Exception {
        HornetQServerControl control = MBeanUtils.getInterface(MBEANS, "org.hornetq:module=Core,type=Server", HornetQServerControl.class);
        Topic topic = server.createJmsTopic("123_news");
        assertEquals("123_news", topic.getTopicName());
        assertSame(topic, server.createJmsTopic("123_news"));
        assertTrue(control.getRolesAsJSON("jms.topic.123_news").contains("\"D123\""));
        Connection conn = server.getLocalJmsTopicConnectionFactory().createConnection(JMSLoginParams.USER, JMSLoginParams.HASH);
        assertEquals("news", roundTrip(conn, topic, "news"));

        server.removeJmsTopic("123_news");
        assertNull(server.getJmsTopic("123_news"));
        assertFalse(control.getRolesAsJSON("jms.topic.123_news").contains("\"D123\""));
        server.removeJmsTopic("123_news");

        server.createJmsTopic("plain");
        assertFalse(control.getRolesAsJSON("jms.topic.plain").contains("\"D"));
        server.removeJmsTopic("plain");
    }

    @Test
    public void deployments() throws Exception {
        File deployments = new File(System.getProperty("jboss.server.base.dir"), "deployments");
        deployments.mkdirs();
        new File(deployments, "app.war").createNewFile();
        server.deployApplication("app.war");
        server.undeployApplication("app.war");
        try {
            server.deployApplication("missing.war");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'missing.war', operation") && e.getMessage().contains("\"failed\""));
        }
        try {
            server.undeployApplication("app.war");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to undeploy application 'app.war'"));
        }
    }

    @Test
    public void dataSourceAdministration() throws Exception {
        assertTrue(server.showDeployedDatasources().contains("\"RepSCCDS\" => {"));
        server.enableDataSourceStatistics("Five9LogAppDS");
        int inUse = server.getDataSourceStatistics("Five9LogAppDS").getPoolInUseCount();
        try (java.sql.Connection c = Connections.getLogAppConnection()) {
            DataSourceStatistics stats = server.getDataSourceStatistics("Five9LogAppDS");
            assertEquals(inUse + 1, stats.getPoolInUseCount());
            assertEquals(inUse + 1, stats.getPoolActiveCount());
        }
        assertEquals(inUse, server.getDataSourceStatistics("Five9LogAppDS").getPoolInUseCount());
        server.enableDataSourceStatisticsOnAllDataSources();
        assertFalse(server.showDeployedDatasources().contains("\"statistics-enabled\" => false"));

        server.deployCustomerDatasources(Collections.singleton(new DataSourceInfo("TmpCustomerDS", EapStandIn.DB_URL, null)), LOG);
        assertNotNull(server.jndiLookup("java:/TmpCustomerDS"));
        server.undeployDatasources(Collections.singleton("TmpCustomerDS"), LOG);
        try {
            server.jndiLookup("java:/TmpCustomerDS");
            fail();
        } catch (NameNotFoundException expected) {
        }
        try {
            server.getDataSourceStatistics("TmpCustomerDS");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JBAS014807"));
        }

        String pool = (String) MBEANS.invoke(new ObjectName(ModelControllerClientFactory.OBJECT_NAME), "showPoolState", null, null);
        assertTrue(pool, pool.startsWith("Connections (size=1) {\n    Connection[inUse=0, connected=true"));
    }

    @Test
    public void oldJmxTransport() throws Exception {
        System.setProperty("vcc.jmx.client.useOldTransport", "true");
        AppServerUtils.setInstance(new JBossEAPServer());
        System.clearProperty("vcc.jmx.client.useOldTransport");
        try (JMXConnector a = MBeanUtils.connectToJMXServer("localhost");
             JMXConnector b = MBeanUtils.connectToJMXServer("localhost")) {
            ObjectName runtime = new ObjectName("java.lang:type=Runtime");
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), a.getMBeanServerConnection().getAttribute(runtime, "Name"));
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), b.getMBeanServerConnection().getAttribute(runtime, "Name"));
            String pool = (String) MBEANS.invoke(new ObjectName(JMXConnectionFactory.OBJECT_NAME), "showPoolState", null, null);
            assertTrue(pool, pool.contains("connections=1]") && pool.contains("inUse=2, state=CONNECTED"));
            a.close();
            a.close(); // a second close leaves b's use counted
            pool = (String) MBEANS.invoke(new ObjectName(JMXConnectionFactory.OBJECT_NAME), "showPoolState", null, null);
            assertTrue(pool, pool.contains("inUse=1, state=CONNECTED"));
        } finally {
            AppServerUtils.setDefaultInstance();
        }

        System.setProperty("vcc.jmx.client.useOldTransport", "true");
        System.setProperty("jboss.management.native.port", "1");
        JBossEAPServer closedPort = new JBossEAPServer();
        System.clearProperty("vcc.jmx.client.useOldTransport");
        System.clearProperty("jboss.management.native.port");
        try {
            closedPort.connectToJMXServer("localhost");
            fail();
        } catch (IOException expected) {
        }
        long clientThreads = managementClientThreads();
        try {
            closedPort.connectToManagementInterface();
            fail();
        } catch (IOException expected) {
        }
        for (int i = 0; i < 100 && managementClientThreads() > clientThreads; i++) {
            Thread.sleep(50);
        }
        assertEquals(clientThreads, managementClientThreads()); // the client that failed its probe is closed
    }

    private static long managementClientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Remoting \"management-client\"")).count();
    }
}
