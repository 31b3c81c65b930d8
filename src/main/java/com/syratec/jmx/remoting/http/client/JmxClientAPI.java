/*
 * Gives a JMXConnector whose MBeanServerConnection is a dynamic proxy. Each proxied call, except
 * methods declared by Object, opens a new HTTP(S) connection, writes the call as serialized
 * objects, and reads back a flag and either a result or a throwable. connect only builds the URL
 * from the host plus the port and path from system properties, so nothing goes over the network
 * until the first call. The env map supplies timeouts and two trust switches, applied to each
 * request.
 */
package com.syratec.jmx.remoting.http.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

/**
 * Client of the JMX-over-HTTP(S) transport. Each call on the {@link MBeanServerConnection} is one POST of
 * the Java-serialized call (method name, parameter types, arguments) to
 * <code>http(s)://host:port/path</code>; the reply is a flag telling a result from a thrown exception,
 * then the serialized result or exception.
 */
public class JmxClientAPI {

  /**
   * Read once, when the class loads; for example, -Dvcc.jmx.client.httpsPort=9443 sends every
   * secure call to port 9443.
   */
  public static final int HTTP_PORT = Integer.getInteger("vcc.jmx.client.httpPort", 8080);
  public static final int HTTPS_PORT = Integer.getInteger("vcc.jmx.client.httpsPort", 8443);
  public static final String PATH = System.getProperty("vcc.jmx.client.path", "/jmx");

  private static final JmxClientAPI INSTANCE = new JmxClientAPI();

  private JmxClientAPI() {
  }

  public static JmxClientAPI instance() {
    return INSTANCE;
  }

  /**
   * Makes a connector to the remote host; no network I/O happens before the first call.
   * env keys: connectTimeout, readTimeout (ms), trustAllCertificates, trustAllHostnames.
   */
  public JMXConnector connect(String remoteHost, boolean secure, Map<String, Object> env) throws IOException {
    URL url = new URL(secure ? "https" : "http", remoteHost, secure ? HTTPS_PORT : HTTP_PORT, PATH);
    return new HttpJMXConnector(url, env);
  }

  static class HttpJMXConnector implements JMXConnector, InvocationHandler {
    private final URL url;
    private final Map<String, Object> env;
    private final MBeanServerConnection connection;
    private final NotificationBroadcasterSupport listeners = new NotificationBroadcasterSupport();

    HttpJMXConnector(URL url, Map<String, Object> env) {
      this.url = url;
      this.env = env;
      // The proxy routes every MBeanServerConnection call to invoke on this connector.
      this.connection = (MBeanServerConnection) Proxy.newProxyInstance(MBeanServerConnection.class.getClassLoader(),
          new Class<?>[]{MBeanServerConnection.class}, this);
    }

    private int intEnv(String key) {
      Object v = env != null ? env.get(key) : null;
      // A null env, a missing key or a non-number gives 0, which URLConnection treats as no
      // timeout. Large values are capped, so 5000000000L becomes 2147483647.
      return v instanceof Number ? (int) Math.min(Integer.MAX_VALUE, ((Number) v).longValue()) : 0;
    }

    private boolean boolEnv(String key) {
      // Only Boolean.TRUE counts; the string "true" does not.
      return env != null && Boolean.TRUE.equals(env.get(key));
    }

    private HttpURLConnection open() throws IOException {
      HttpURLConnection http = (HttpURLConnection) url.openConnection();
      if (http instanceof HttpsURLConnection) {
        HttpsURLConnection https = (HttpsURLConnection) http;
        if (boolEnv("trustAllCertificates")) {
          // Uses a socket factory whose trust manager accepts any server certificate.
          https.setSSLSocketFactory(TrustAll.SOCKET_FACTORY);
        }
        if (boolEnv("trustAllHostnames")) {
          // Turns off host name checking for this connection only.
          https.setHostnameVerifier((host, session) -> true);
        }
      }
      http.setConnectTimeout(intEnv("connectTimeout"));
      http.setReadTimeout(intEnv("readTimeout"));
      http.setRequestMethod("POST");
      // Needed so getOutputStream can be called for the request body.
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/x-java-serialized-object");
      return http;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // equals, hashCode and toString on the proxy run on this connector itself, without any
      // request.
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      HttpURLConnection http = open();
      try {
        OutputStream os;
        try {
          // The connection is made here, so a refused connection is rethrown with the URL in the
          // message and the original as its cause.
          os = http.getOutputStream();
        } catch (ConnectException e) {
          ConnectException ce = new ConnectException("Unable to connect to " + url);
          ce.initCause(e);
          throw ce;
        }
        // Closing the object stream finishes the request body before the response code is read.
        // Arguments must be Serializable; a call with no parameters writes a null args array.
        try (ObjectOutputStream out = new ObjectOutputStream(os)) {
          out.writeObject(method.getName());
          out.writeObject(method.getParameterTypes());
          out.writeObject(args);
        }
        // Any status other than 200 fails the call with an IOException naming the status.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("JMX call " + method.getName() + " to " + url + " failed: HTTP " + http.getResponseCode());
        }
        try (ObjectInputStream in = new ObjectInputStream(http.getInputStream())) {
          // Reads the reply in the order the server wrote it: a boolean that is true for a thrown
          // exception, then one object.
          boolean thrown = in.readBoolean();
          Object result = in.readObject();
          if (thrown) {
            // The deserialized throwable is rethrown to the caller of the proxy method.
            throw (Throwable) result;
          }
          return result;
        }
      } finally {
        // The connection is dropped after every call, whether it succeeded or threw.
        http.disconnect();
      }
    }

    /**
     * Each call opens its own connection, so there is nothing to open here or to release in close.
     */
    @Override
    public void connect() {
    }

    @Override
    public void connect(Map<String, ?> env) {
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection() {
      return connection;
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) {
      // The same proxy is returned, and the delegation subject is not sent with any request.
      return connection;
    }

    @Override
    public void close() {
    }

    @Override
    public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
      listeners.addNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
      listeners.removeNotificationListener(listener);
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback)
        throws ListenerNotFoundException {
      listeners.removeNotificationListener(l, f, handback);
    }

    @Override
    public String getConnectionId() {
      return url.toString();
    }
  }

  /** Accepts any server certificate. */
  static class TrustAll implements X509TrustManager {
    /**
     * Built once, when TrustAll is first used, and shared by every connection that sets
     * trustAllCertificates.
     */
    static final javax.net.ssl.SSLSocketFactory SOCKET_FACTORY = create();

    private static javax.net.ssl.SSLSocketFactory create() {
      try {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make SSLContext use its defaults.
        ctx.init(null, new TrustManager[]{new TrustAll()}, null);
        return ctx.getSocketFactory();
      } catch (GeneralSecurityException e) {
        // A failure here fails the initialization of the TrustAll class.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Empty checks accept every certificate chain.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
