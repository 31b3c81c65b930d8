/*
 * Runs an embedded Tomcat with an AuditValve on the host pipeline and one servlet mapped to every
 * path, then sends real HTTP GETs and checks what the valve stored for the request thread. The
 * servlet writes the audit user name, peer address chain, application type and the peer address
 * computed from the request, joined by bars, so each assertion compares one string. The valve
 * field is shared by all tests, so a test that changes its peer-address setting must put it back.
 */
package com.syratec.audit;

import static org.junit.Assert.*;

import com.syratec.net.ServletUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditValveTest {

    private static Tomcat tomcat;
    private static AuditValve valve;

    /** Answers what the valve left for the request thread, and the client address. */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            AuditParameters params = AuditParameters.get();
            // Output format is user|peers|type|peer; a null user prints as the text null, which
            // the expected strings rely on.
            resp.getWriter().print(params.getUserName() + "|" + params.getPeerAddresses() + "|" + params.getApplicationType()
                    + "|" + ServletUtils.determinePeerAddress(req));
        }
    }

    @BeforeClass
    public static void startTomcat() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 lets the operating system choose a free port; get() reads the real one back from
        // the connector.
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "echo", new EchoServlet());
        ctx.addServletMapping("/*", "echo");
        valve = new AuditValve();
        // JAVA_AGENT is the type the assertions expect for paths that the valve does not map to
        // another type.
        valve.setApplicationType("JAVA_AGENT");
        tomcat.getHost().getPipeline().addValve(valve);
        tomcat.start();
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
    }

    private static String get(String path, String authorization, String... forwardedFor) throws IOException {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (authorization != null) {
            conn.setRequestProperty(AuditValve.AUTHORIZATION_HEADER, authorization);
        }
        // Each value is added as its own X-Forwarded-For header line, so the server sees several
        // header instances rather than one joined value.
        for (String xff : forwardedFor) {
            conn.addRequestProperty("X-Forwarded-For", xff);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String basic(String userAndPassword) {
        // The header value is the valve's Basic prefix followed by Base64 of the UTF-8 bytes of
        // user:password.
        return AuditValve.BASIC_AUTH + java.util.Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestAudit() throws Exception {
        assertEquals("agent1|10.0.0.1, 10.0.0.2,10.0.0.3,127.0.0.1|JAVA_ADMIN|10.0.0.1",
                get("/ws/AdminSessionProvider", basic("agent1:pw:with:colons"), "10.0.0.1, 10.0.0.2", "10.0.0.3"));
        assertEquals("null|127.0.0.1|JAVA_SUPERVISOR|127.0.0.1", get("/ws/SupervisorSessionProvider", null));
        // A Bearer header and a Basic value with no colon are both expected to leave the user
        // unset.
        assertEquals("null|127.0.0.1|JAVA_AGENT|127.0.0.1", get("/ws/other", "Bearer abc"));
        assertEquals("null|127.0.0.1|JAVA_AGENT|127.0.0.1", get("/ws/other", basic("no-colon")));
        valve.setPeerAddresses("192.0.2.1");
        try {
            assertEquals("null|192.0.2.1|JAVA_AGENT|10.0.0.9", get("/", null, " , 10.0.0.9"));
        } finally {
            // Cleared in finally because the valve is shared with every request the other tests
            // make.
            valve.setPeerAddresses(null);
        }
    }

    @Test
    public void unknownApplicationTypeLeavesItUnset() {
        AuditValve other = new AuditValve();
        // An unknown type name is expected to leave the type null rather than throw.
        other.setApplicationType("NO_SUCH_TYPE");
        assertNull(other.getApplicationType());
    }
}
