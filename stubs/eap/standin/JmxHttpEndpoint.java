/*
 * Part of the JBoss EAP 6 stand-in (stubs/), not of the library: the server side of the JMX-over-HTTP(S)
 * transport that com.syratec.jmx.remoting.http.client.JmxClientAPI speaks, which runs on the remote
 * machine in production. Each POST carries one serialized MBeanServerConnection call; it is carried out
 * on the platform MBeanServer and its result, or the exception it threw, is sent back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syratec.jmx.remoting.http.client.JmxClientAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.management.MBeanServerConnection;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class JmxHttpEndpoint {

    private final HttpServer http;
    private final HttpsServer https;

    JmxHttpEndpoint(File dir) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", JmxClientAPI.HTTP_PORT), 0);
        http.createContext(JmxClientAPI.PATH, JmxHttpEndpoint::handle);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", JmxClientAPI.HTTPS_PORT), 0);
        https.createContext(JmxClientAPI.PATH, JmxHttpEndpoint::handle);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(dir)));
        http.start();
        https.start();
    }

    /**
     * A self-signed certificate for localhost, made with keytool when the endpoint starts. HTTPS clients of
     * this JVM trust it, as the clients of a production server trust its certificate.
     */
    private static SSLContext selfSigned(File dir) throws Exception {
        File store = new File(dir, "jmx-https.p12");
        char[] password = "standin".toCharArray();
        store.delete();
        dir.mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "jmx", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            String name = (String) in.readObject();
            Class<?>[] types = (Class<?>[]) in.readObject();
            Object[] args = (Object[]) in.readObject();
            Object result;
            boolean thrown = false;
            try {
                result = MBeanServerConnection.class.getMethod(name, types).invoke(ManagementFactory.getPlatformMBeanServer(), args);
            } catch (InvocationTargetException e) {
                result = e.getTargetException();
                thrown = true;
            }
            out.writeBoolean(thrown);
            out.writeObject(result);
        } catch (ReflectiveOperationException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Connection", "close"); // one call a connection: no stale keep-alive after stop
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = exchange.getResponseBody()) {
            bytes.writeTo(os);
        }
    }

    void stop() {
        http.stop(0);
        https.stop(0);
    }
}
