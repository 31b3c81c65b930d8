package com.syratec.jmx;

import com.syratec.jmx.impl.MBeanInvocationHandler;
import com.syratec.jmx.impl.MBeanLazyInvocationHandler;
import com.syratec.settings.AppServerUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

/**
 * Helpers that build typed proxies over local or remote MBeans and invoke single remote
 * operations.
 */
public class MBeanUtils {

  private static final MBeanUtils INSTANCE = new MBeanUtils();

  private MBeanUtils() {
  }

  public static MBeanUtils get() {
    return INSTANCE;
  }

  /**
   * Returns the JVM-wide platform MBean server, the same instance on every call.
   */
  public MBeanServer getMBeanServerThis() {
    return ManagementFactory.getPlatformMBeanServer();
  }

  /**
   * Connect to the specified remote JMX server.
   *
   * @param remoteHost - the remote server hostname.
   * @return The JMX connection to the remote server.
   * @throws IOException
   */
  public static JMXConnector connectToJMXServer(String remoteHost)
      throws IOException {
    return AppServerUtils.getInstance().connectToJMXServer(remoteHost);
  }

  /**
   * Connect to the specified remote JMX server using the given response timeout.
   * @param remoteHost the hostname of the remote server
   * @param responseTimeoutSecs the response timeout in seconds
   * @return {@link JMXConnector} connection to the remote server.
   * @throws IOException
   */
  public static JMXConnector connectToJMXServer(String remoteHost,
                                                int responseTimeoutSecs)
      throws IOException {
    return AppServerUtils.getInstance().connectToJMXServer(
        remoteHost, responseTimeoutSecs);
  }

  /**
   * Get an implementation of the given MBean interface proxy for the MBean
   * with the specified object name from the given MBeanServerConnection
   * @param connection MBeanServerConnection provider of the MBeanServer
   * @param objectName name of the MBean registered in the given MBeanServer
   * @param interfaceClass interface to get it's proxy implementation
   * @param <T> class of the interface
   * @return proxy of the interfaceClass type
   */
  public static <T> T getInterface(MBeanServerConnection connection,
                                   ObjectName objectName, Class<T> interfaceClass) {
    // Every method call on the returned proxy goes through this handler, which is bound to the
    // given connection and object name.
    InvocationHandler handler = new MBeanInvocationHandler(connection, objectName);
    // The interface's own class loader is used so that the proxy class can see the interface.
    Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(),
        new Class[]{interfaceClass}, handler);
    return interfaceClass.cast(proxy);
  }

  public static <T> T getInterface(MBeanServerConnection connection,
                                   String objectName, Class<T> interfaceClass) {
    try {
      // A malformed name string is turned into an unchecked IllegalArgumentException, so callers
      // need not handle the checked exception.
      return getInterface(connection, new ObjectName(objectName), interfaceClass);
    } catch (MalformedObjectNameException e) {
      throw new IllegalArgumentException("objectName argument is invalid: " + objectName, e);
    }
  }

  public static <T> T getInterface(JMXConnector jmxConnector,
                                   ObjectName objectName, Class<T> interfaceClass) throws IOException {
    // The MBeanServerConnection is obtained now. An IOException from the connector is thrown here,
    // before any proxy exists.
    return getInterface(jmxConnector.getMBeanServerConnection(), objectName,
        interfaceClass);
  }

  public static <T> T getInterface(JMXConnector jmxConnector,
                                   String objectName, Class<T> interfaceClass) throws IOException {
    return getInterface(jmxConnector.getMBeanServerConnection(), objectName,
        interfaceClass);
  }

  public static <T> T getInterface(String remoteHost,
                                   ObjectName objectName, Class<T> interfaceClass) {
    // No connection is passed in and no IOException is declared; the handler gets only the host,
    // name and interface. Where the timed overload passes responseTimeoutSecs, -1 is passed here.
    InvocationHandler handler = new MBeanLazyInvocationHandler(remoteHost,
        objectName, interfaceClass, -1);
    Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(),
        new Class[]{interfaceClass}, handler);
    return interfaceClass.cast(proxy);
  }

  public static <T> T getInterface(String remoteHost,
                                   ObjectName objectName, Class<T> interfaceClass,
                                   int responseTimeoutSecs) {
    InvocationHandler handler = new MBeanLazyInvocationHandler(remoteHost,
        objectName, interfaceClass, responseTimeoutSecs);
    Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(),
        new Class[]{interfaceClass}, handler);
    return interfaceClass.cast(proxy);
  }

  public static <T> T getInterface(String remoteHost,
                                   String objectName, Class<T> interfaceClass) {
    try {
      return getInterface(remoteHost, new ObjectName(objectName), interfaceClass);
    } catch (MalformedObjectNameException e) {
      throw new IllegalArgumentException("objectName argument is invalid: " + objectName, e);
    }
  }

  public static <T> T getInterface(String remoteHost,
                                   String objectName, Class<T> interfaceClass,
                                   int responseTimeoutSecs) {
    try {
      return getInterface(remoteHost, new ObjectName(objectName), interfaceClass,
          responseTimeoutSecs);
    } catch (MalformedObjectNameException e) {
      throw new IllegalArgumentException("objectName argument is invalid: " + objectName, e);
    }
  }

  /**
   * Instance form of the four-argument static getInterface, reachable through get().
   */
  public <T> T getInterfaceThis(String remoteHost,
                                String objectName, Class<T> interfaceClass, int responseTimeoutSecs) {
    return getInterface(remoteHost, objectName, interfaceClass, responseTimeoutSecs);
  }

  /**
   * Dynamically invoke an operation to an mbean. This handles connecting
   * and disconnecting from the target JMX server.
   *
   * @param remoteHost the hostname of the remote server
   * @param objectName the object name of the target mbean
   * @param operationName the name of the operation
   * @param params the parameters that match the signature to pass
   * @param signature the method signature as a list of string names
   */
  public static Object invoke(String remoteHost,
                              String objectName, String operationName, Object[] params,
                              String[] signature) throws InstanceNotFoundException,
      MBeanException, ReflectionException,
      MalformedObjectNameException, IOException {
    // Try-with-resources closes the connector after the single call, so every invoke opens and
    // closes its own connection.
    try (JMXConnector jmxConnector = AppServerUtils.getInstance().connectToJMXServer(remoteHost)) {
      MBeanServerConnection conn = jmxConnector.getMBeanServerConnection();
      // The ObjectName is parsed only after connecting, so a malformed name still costs a
      // connection before MalformedObjectNameException is thrown.
      return conn.invoke(new ObjectName(objectName), operationName, params,
          signature);
    }
  }

}
