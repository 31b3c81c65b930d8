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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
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
}
