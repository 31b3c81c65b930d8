package com.syratec.audit;

import static org.junit.Assert.*;

import com.syratec.audit.event.logger.ApplicationType;
import com.syratec.inf.jms.JMSLoginParams;
import com.syratec.util.JndiUtils;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;

import org.hornetq.api.core.Interceptor;
import org.junit.Test;

import standin.EapStandIn;

public class AuditHornetQInterceptorTest {

    /**
     * Copy-on-write because the interceptor adds from server threads while the test thread reads
     * the list.
     */
    private final List<AuditParameters> seen = new CopyOnWriteArrayList<>();

    /** Opens a session through the factory bound at the name and returns what the server threads saw. */
    private List<AuditParameters> openSession(String factoryName) throws Exception {
        // Cleared before each connection, so the returned list holds only the packets of that
        // session.
        seen.clear();
        Connection conn = JndiUtils.<ConnectionFactory>lookup(factoryName).createConnection(JMSLoginParams.USER, JMSLoginParams.HASH);
        try {
            conn.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
        } finally {
            conn.close();
        }
        // Fails when no packet reached the observer, so the loops in the test always check
        // something.
        assertFalse(seen.isEmpty());
        return seen;
    }

    @Test
    public void packetsAudited() throws Exception {
        // an observer configured after the project's interceptor, on the same server threads
        Interceptor observer = (packet, connection) -> seen.add(AuditParameters.get());
        EapStandIn.start().hornetQ.getRemotingService().addIncomingInterceptor(observer);
        try {
            for (AuditParameters params : openSession("java:jboss/exported/jms/RemoteConnectionFactory")) {
                assertEquals("127.0.0.1", params.getPeerAddresses());
                assertEquals(ApplicationType.JMS, params.getApplicationType());
            }
            for (AuditParameters params : openSession("java:/ConnectionFactory")) {
                // Connecting through this factory must show the local host address, not the
                // loopback address the first factory gives.
                assertEquals(InetAddress.getLocalHost().getHostAddress(), params.getPeerAddresses());
                assertEquals(ApplicationType.JMS, params.getApplicationType());
            }
        } finally {
            // Removes the observer so later tests on the same server do not record into this list.
            EapStandIn.start().hornetQ.getRemotingService().removeIncomingInterceptor(observer);
        }
    }
}
