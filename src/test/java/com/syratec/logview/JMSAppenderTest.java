package com.syratec.logview;

import static org.junit.Assert.*;

import com.syratec.inf.jms.JMSLoginParams;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.Test;

import standin.EapStandIn;

public class JMSAppenderTest {

    private static boolean connectorAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof JMSAppender.Connector);
    }

    @Test
    public void eventsBufferedUntilProducerIsUpThenSent() throws Exception {
        EapStandIn standIn = EapStandIn.start();
        InitialContext jndi = new InitialContext();
        ConnectionFactory cf = (ConnectionFactory) jndi.lookup("java:/ConnectionFactory");
        Queue queue = (Queue) jndi.lookup(JMSAppender.JMS_DESTINATION_JNDI_NAME);
        Connection conn = cf.createConnection(JMSLoginParams.USER, JMSLoginParams.HASH);
        try {
            MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
            conn.start();

            jndi.unbind("java:/ConnectionFactory"); // the producer can't come up yet
            String config = "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
                    + "<appender name='logview' class='" + JMSAppender.class.getName() + "'>"
                    + "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%p %m'/></layout>"
                    + "</appender>"
                    + "<logger name='logview.test' additivity='false'><level value='INFO'/><appender-ref ref='logview'/></logger>"
                    + "</log4j:configuration>";
            new DOMConfigurator().doConfigure(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), LogManager.getLoggerRepository());
            Logger log = Logger.getLogger("logview.test");
            JMSAppender appender = (JMSAppender) log.getAppender("logview");
            log.info("first");
            log.warn("second");
            jndi.rebind("java:/ConnectionFactory", cf);
            for (int i = 0; i < 300 && !appender.ready; i++) {
                Thread.sleep(50);
            }
            log.info("third");
            for (String expected : new String[]{"INFO first", "WARN second", "INFO third"}) {
                ObjectMessage msg = (ObjectMessage) consumer.receive(5000);
                JMSAppender.LoggingMessage logged = (JMSAppender.LoggingMessage) msg.getObject();
                assertEquals(expected, logged.formattedText);
                assertEquals(expected.substring(expected.indexOf(' ') + 1), logged.event.getRenderedMessage());
            }

            int connections = standIn.hornetQ.getConnectionCount();
            LogManager.resetConfiguration(); // closes the appender
            assertFalse(connectorAlive());
            for (int i = 0; i < 100 && standIn.hornetQ.getConnectionCount() >= connections; i++) {
                Thread.sleep(50);
            }
            assertEquals(connections - 1, standIn.hornetQ.getConnectionCount());
        } finally {
            conn.close();
        }
    }

    @Test
    public void producerThatNeverComesUpIsReported() throws Exception {
        EapStandIn.start();
        InitialContext jndi = new InitialContext();
        Object cf = jndi.lookup("java:/ConnectionFactory");
        jndi.unbind("java:/ConnectionFactory");
        JMSAppender appender = new JMSAppender();
        StringBuilder errors = new StringBuilder();
        appender.setErrorHandler(new OnlyOnceErrorHandler() {
            @Override
            public void error(String message) {
                errors.append(message);
            }
        });
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), Logger.getLogger("logview.test"), Level.INFO, "lost", null);
        try {
            appender.doAppend(event);
            for (int i = 0; i < 500 && appender.failed == null; i++) {
                Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof JMSAppender.Connector).forEach(Thread::interrupt); // no wait between attempts
                Thread.sleep(10);
            }
            appender.doAppend(event);
            assertTrue(errors.toString(), errors.toString().startsWith("producer can't be created: "));
            assertTrue(appender.ignore);
        } finally {
            jndi.rebind("java:/ConnectionFactory", cf);
            appender.close();
        }
    }
}
