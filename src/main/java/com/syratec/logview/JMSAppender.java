/*
 * log4j appender that sends each event, together with its formatted text, as an ObjectMessage to a
 * JMS queue found through JNDI. The constructor starts a Connector thread that keeps trying to
 * build the connection, session and producer. Between tries it sleeps RELAX_TIME ms, and it stops
 * when it succeeds, when stop is set, or after MAX_ATTEMPTS failures. It then sets ready or failed
 * under the appender's monitor. append buffers events until ready and flushes the buffer before
 * each send. After a failure it drops all events. close stops and joins the thread, then releases
 * the JMS resources registered with closer.
 */
package com.syratec.logview;

import com.syratec.inf.jms.JMSLoginParams;
import com.syratec.settings.AppServerUtils;
import com.syratec.util.Closer;
import com.syratec.util.Closer1;
import com.syratec.util.JndiUtils;

import java.io.Serializable;
import java.util.LinkedList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class JMSAppender extends AppenderSkeleton {

    /**
     * Payload of each ObjectMessage: the raw event plus the text produced by the layout, or the
     * rendered message when no layout is set.
     */
    public static class LoggingMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        public LoggingEvent event;
        public String formattedText;
    }

    public static final String JMS_DESTINATION_JNDI_NAME = "java:/jms/queue/logViewQueue";
    public static final String JMS_USER_NAME = JMSLoginParams.USER;
    public static final String JMS_PASSWORD = JMSLoginParams.HASH;
    public static final int RELAX_TIME = 5000;
    /**
     * Retries give up on the 60th failed attempt, after 59 sleeps of 5000 ms, so at least 295
     * seconds are spent.
     */
    public static final int MAX_ATTEMPTS = 60;

    //==========================================================================
    // instance data
    //==========================================================================

    private Closer1<Throwable> closer = Closer.create(Throwable.class);
    /**
     * Holds messages made before the producer is ready, oldest first. It is flushed on the first
     * ready append and cleared on failure.
     */
    private LinkedList<Serializable> buffer = new LinkedList<>();
    private Connection connection;
    private Session session;
    private MessageProducer producer;
    private Connector connector;
    /**
     * stop, ready, ignore and failed are shared with the Connector thread and accessed under the
     * appender's monitor. The producer fields are written before ready is set under that monitor,
     * so append sees them once it reads ready as true.
     */
    boolean stop = false;
    boolean ready = false;
    boolean ignore = false;
    Throwable failed = null;
    /**
     * Counts failed attempts; only the Connector thread touches it.
     */
    int attempts = 0;

    //==========================================================================
    // constructors
    //==========================================================================

    public JMSAppender() {
        // The connection attempt starts immediately, so events logged before it finishes are only
        // buffered.
        connector = new Connector();
        connector.start();
    }

    //==========================================================================
    // API
    //==========================================================================

    @Override
    protected synchronized void append(LoggingEvent event) {
        // Once set, every later event is dropped without sending or reporting.
        if (ignore) {
            return;
        }
        try {
            if (ready) {
                // Flushing before the new send keeps the queue in the order the events were
                // logged.
                if (!buffer.isEmpty()) {
                    flushBuffer();
                }
                send(makeLoggingMessage(event));
            }
            else if (failed != null) {
                // Only the first append after failure reports the error; ignore silences the rest.
                ignore = true;
                errorHandler.error("producer can't be created: " + failed);
                buffer.clear();
            }
            else {
                buffer.addLast(makeLoggingMessage(event));
            }
        } catch (Throwable e) {
            // A send failure is reported but not retried, and the event is not re-buffered.
            errorHandler.error("com.syratec.logview.JMSAppender can't append message: " + e);
        }
    }

    @Override
    public void close() {
        synchronized (this){
            stop = true;
            // closed is AppenderSkeleton's flag; doAppend checks it and no longer calls append.
            closed = true;
        }
        // stop is checked only after a failed attempt, so this can wait through one sleep and one
        // more attempt. Interrupts are swallowed and the join is retried until the thread ends.
        while (connector != null) {
            try {
                connector.join();
                connector = null;
            } catch (InterruptedException e) {
            }
        }
        // Runs after the join, so the Connector no longer touches closer or the producer fields.
        destroyProducer();
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because makeLoggingMessage falls back to the rendered message.
        return false;
    }

    //==========================================================================
    // connect/disconnect
    //==========================================================================

    boolean initializeProducer() throws Throwable {
        // Returns true on success and false when an attempt fails with retries left. On the
        // MAX_ATTEMPTS-th failure it rethrows. Each resource is registered with closer right after
        // creation, so a later step's failure can release the earlier ones.
        try {
            ConnectionFactory connectionFactory = AppServerUtils.getInstance().getLocalJmsConnectionFactory();
            connection = connectionFactory.createConnection(JMS_USER_NAME, JMS_PASSWORD);
            closer.new Resource<Connection>(connection) {
                @Override
                protected void close() throws JMSException {
                    ref.close();
                }
            }.first();
            Queue queue = (Queue) JndiUtils.lookup(JMS_DESTINATION_JNDI_NAME);
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            closer.new Resource<Session>(session) {
                @Override
                protected void close() throws JMSException {
                    ref.close();
                }
            }.first();
            producer = session.createProducer(queue);
            closer.new Resource<MessageProducer>(producer) {
                @Override
                protected void close() throws JMSException {
                    ref.close();
                }
            }.first();
            // Messages are not kept across a broker restart.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            return true;
        } catch (Throwable e) {
            // Releases whatever this attempt managed to create before the next attempt starts.
            closer.close();
            if (++attempts >= MAX_ATTEMPTS) {
                throw e;
            }
            return false;
        }
    }

    private void destroyProducer() {
        try {
            closer.close();
        } catch (Throwable e) {
            errorHandler.error("com.syratec.logview.JMSAppender can't destroy JMS producer: " + e);
        }
    }

    //==========================================================================
    // misc
    //==========================================================================

    private LoggingMessage makeLoggingMessage(LoggingEvent event) {
        LoggingMessage mess = new LoggingMessage();
        mess.event = event;
        Layout l = getLayout();
        if (l != null) {
            mess.formattedText = l.format(event);
        }
        else {
            mess.formattedText = event.getRenderedMessage();
        }
        return mess;
    }

    /**
     * Sends from the head, so buffered messages leave in arrival order.
     */
    private void flushBuffer() throws JMSException {
        while (!buffer.isEmpty()) {
            send(buffer.removeFirst());
        }
    }

    private void send(Serializable obj) throws JMSException {
        // Runs on the append thread under the monitor, creating a new ObjectMessage for each
        // object.
        producer.send(session.createObjectMessage(obj));
    }

    //==========================================================================
    // Connector
    //==========================================================================

    class Connector extends Thread {

        /**
         * Loops until initializeProducer succeeds, until stop is seen after a failed attempt, or
         * until initializeProducer throws on the last allowed attempt.
         */
        @Override
        public void run() {
            try {
                do {
                    if (initializeProducer()) {
                        break;
                    }
                    // Reading stop under the monitor makes a close() call from another thread
                    // visible here.
                    synchronized (JMSAppender.this){
                        if (stop) {
                            return;
                        }
                    }
                    try {
                        // Interrupts are ignored, so the sleep ends early and the next attempt
                        // follows at once.
                        Thread.sleep(RELAX_TIME);
                    } catch (InterruptedException e) {
                    }
                } while (true);
                synchronized (JMSAppender.this){
                    ready = true;
                }
            } catch (Throwable e) {
                synchronized (JMSAppender.this){
                    // Recorded for append, which reports it once and then ignores all further
                    // events.
                    failed = e;
                }
            }
        }
    }

}
