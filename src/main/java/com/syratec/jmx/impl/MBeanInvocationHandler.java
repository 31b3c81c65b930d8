/*
 * Forwards every call on a dynamic proxy to one MBean, named by objectName, through a shared
 * MBeanServerConnection. toString, hashCode and equals are answered locally from the connection
 * and object name, unless a proxied interface itself declares them. Every other call becomes
 * connection.invoke with the method name, the arguments and a signature built from the parameter
 * types. JMX wrapper exceptions are unwrapped, so callers see the exception the MBean itself
 * threw.
 */
package com.syratec.jmx.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;

public class MBeanInvocationHandler implements InvocationHandler {

    private final MBeanServerConnection connection;
    private final ObjectName objectName;


    public MBeanInvocationHandler(MBeanServerConnection connection, ObjectName objectName) {
        this.connection = connection;
        this.objectName = objectName;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Class<?>[] paramTypes = method.getParameterTypes();
        if (methodName.equals("toString")) {
            // If an interface declares toString(), the call falls through and is sent to the MBean
            // like any other operation.
            if ((paramTypes.length == 0) && !isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                return "MBeanProxy[name: " + objectName + ", conn: " + connection + "]";
            }
        }
        else if (methodName.equals("hashCode")) {
            if (paramTypes.length == 0) {
                if (!isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                    // The int sum may overflow and wrap, which is harmless for a hash code.
                    return objectName.hashCode() + connection.hashCode();
                }
            }
        }
        else if (methodName.equals("equals")) {
            if (paramTypes.length == 1 && paramTypes[0].equals(Object.class)) {
                if (!isMethodDeclaredInInterfaces(proxy, methodName, paramTypes)) {
                    Object other = args[0];
                    // Non-proxy objects, and proxies backed by any other handler type, are never
                    // equal to this proxy.
                    if (other instanceof Proxy) {
                        InvocationHandler ih2 = Proxy.getInvocationHandler(other);
                        if (ih2 instanceof MBeanInvocationHandler) {
                            MBeanInvocationHandler handler = (MBeanInvocationHandler) ih2;
                            return connection.equals(handler.connection) && objectName.equals(handler.objectName);
                        }
                    }
                    return false;
                }
            }
        }
        // Class.getName gives the form JMX expects, e.g. int gives "int" and String gives
        // "java.lang.String".
        String[] signature = new String[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            signature[i] = paramTypes[i].getName();
        }
        try {
            // For methods with no parameters, args is null and is passed through unchanged.
            return connection.invoke(objectName, methodName, args, signature);
        }
        catch (MBeanException ex) {
            throw ex.getTargetException();
        }
        catch (RuntimeMBeanException ex) {
            throw ex.getTargetException();
        }
        catch (RuntimeErrorException ex) {
            // RuntimeErrorException wraps an Error raised inside the MBean, which is rethrown as
            // is.
            throw ex.getTargetError();
        }
    }

    /**
     * For an interface, Class.getMethod does not find methods inherited from Object, so this
     * returns true only when some proxied interface, or one of its superinterfaces, explicitly
     * declares the method.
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
