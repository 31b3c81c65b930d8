/*
 * Proxy handler that holds only a host, an object name, an interface class and a timeout, and
 * opens a fresh JMX connection for each remote call. Because no live connection is kept, every
 * field is a plain value and the handler can be serialized with its proxy. toString, hashCode and
 * equals are answered locally unless a proxied interface declares them. Each other call connects,
 * gets an interface object through MBeanUtils.getInterface, invokes the method on it reflectively
 * and closes the connector again.
 */
package com.syratec.jmx.impl;

import com.syratec.jmx.MBeanUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class MBeanLazyInvocationHandler implements InvocationHandler, Serializable {

    private final String remoteHost;
    private final ObjectName objectName;
    private final Class<?> interfaceClass;
    private final int responseTimeoutSecs;


    public MBeanLazyInvocationHandler(String remoteHost, ObjectName objectName, Class<?> interfaceClass, int responseTimeoutSecs) {
        this.remoteHost = remoteHost;
        this.objectName = objectName;
        this.interfaceClass = interfaceClass;
        this.responseTimeoutSecs = responseTimeoutSecs;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Class<?>[] paramTypes = method.getParameterTypes();
        if (methodName.equals("toString")) {
            if ((paramTypes.length == 0) && !isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                return "MBeanProxy[name: " + objectName + ", host: " + remoteHost + "]";
            }
        }
        else if (methodName.equals("hashCode")) {
            if (paramTypes.length == 0) {
                if (!isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                    // Identity is taken from the object name and host only; interfaceClass and
                    // responseTimeoutSecs play no part.
                    return objectName.hashCode() + remoteHost.hashCode();
                }
            }
        }
        else if (methodName.equals("equals")) {
            if (paramTypes.length == 1 && paramTypes[0].equals(Object.class)) {
                if (!isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                    Object other = args[0];
                    if (other instanceof Proxy) {
                        InvocationHandler ih2 = Proxy.getInvocationHandler(other);
                        if (ih2 instanceof MBeanLazyInvocationHandler) {
                            MBeanLazyInvocationHandler handler = (MBeanLazyInvocationHandler) ih2;
                            // Two handlers with the same host and object name but different
                            // timeouts or interface classes compare equal.
                            return remoteHost.equals(handler.remoteHost) && objectName.equals(handler.objectName);
                        }
                    }
                    return false;
                }
            }
        }

        try {
            // A negative timeout selects the connect overload without a timeout. Zero and positive
            // values are passed on, e.g. 30 connects with a 30-second response timeout.
            if (responseTimeoutSecs < 0) {
                try (JMXConnector jmxConnector = MBeanUtils.connectToJMXServer(remoteHost)) {
                    // The Method belongs to the proxy's interface, so the object from getInterface
                    // must implement that interface, or Method.invoke throws
                    // IllegalArgumentException. Try-with-resources closes the connector both on
                    // return and on exception.
                    return method.invoke(
                            MBeanUtils.getInterface(jmxConnector, objectName, interfaceClass),
                            args);
                }
            }
            else {
                try (JMXConnector jmxConnector = MBeanUtils.connectToJMXServer(remoteHost, responseTimeoutSecs)) {
                    return method.invoke(
                            MBeanUtils.getInterface(jmxConnector, objectName, interfaceClass),
                            args);
                }
            }
        }
        catch (InvocationTargetException ite) {
            // Only exceptions thrown by the target method are unwrapped. Failures while connecting
            // or looking up the interface propagate unchanged.
            throw ite.getTargetException();
        }
    }

    /**
     * Same check as in MBeanInvocationHandler: Object's own methods are not found through an
     * interface, so only explicit declarations count.
     */
    private static boolean isMethodDeclaredInInterfaces(Object proxy, String name, Class<?>[] paramClasses) {
        Class<?>[] interfaces = proxy.getClass().getInterfaces();
        if (interfaces != null) {
            for (Class<?> intf : interfaces) {
                try {
                    intf.getMethod(name, paramClasses);
                    return true;
                }
                catch (NoSuchMethodException ex) {
                }
            }
        }
        return false;
    }

}
