/*
 * Publishes plain objects on the MBean server from MBeanUtils by wrapping each one in a
 * DynamicMBean built from its annotations. registerMBean picks the object name, drops any bean
 * already registered under it, and registers an AnnotatedMBean. The wrapper scans the class and
 * its superclasses once, collecting annotated fields as attributes and annotated methods as
 * operations. Attribute reads and writes go straight to those fields by reflection. invoke picks
 * an operation by method name and parameter type names.
 */
package com.syratec.jmx.dynamic;

import com.syratec.jmx.MBeanUtils;
import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Shows annotated objects as MBeans: fields marked {@link MBeanFieldAttribute} as attributes,
 * methods marked {@link MBeanOperation} as operations.
 */
public class DynamicMBeanAPI {

  /**
   * The private constructor makes this the only instance.
   */
  private static final DynamicMBeanAPI INSTANCE = new DynamicMBeanAPI();

  private DynamicMBeanAPI() {
  }

  public static DynamicMBeanAPI get() {
    return INSTANCE;
  }

  /**
   * Registers the bean on the platform MBeanServer, replacing what is registered under that name.
   *
   * @param objectName the name to register under, or <code>null</code> for the one of the bean's {@link MBean}
   */
  public void registerMBean(Object bean, String objectName) throws Exception {
    // A null objectName needs the class to carry MBean, since its objectName is read then. With a
    // name given, the annotation is optional and the description falls back to empty.
    MBean mbean = bean.getClass().getAnnotation(MBean.class);
    ObjectName name = new ObjectName(objectName != null ? objectName : mbean.objectName());
    MBeanServer server = MBeanUtils.get().getMBeanServerThis();
    // Unregistering first lets the new bean take over the name instead of failing because the name
    // is already taken.
    if (server.isRegistered(name)) {
      server.unregisterMBean(name);
    }
    server.registerMBean(new AnnotatedMBean(bean, mbean != null ? mbean.description() : ""), name);
  }

  static class AnnotatedMBean implements DynamicMBean {
    private final Object bean;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<Method> methods = new ArrayList<>();
    private final MBeanInfo info;

    AnnotatedMBean(Object bean, String description) {
      this.bean = bean;
      List<MBeanAttributeInfo> attrs = new ArrayList<>();
      List<MBeanOperationInfo> ops = new ArrayList<>();
      // Walks from the bean's class up through every superclass, so inherited annotated members
      // count too. If two fields share an attribute name, the map keeps the one found later, in
      // the superclass.
      for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          MBeanFieldAttribute a = f.getAnnotation(MBeanFieldAttribute.class);
          if (a != null) {
            // Lets get and set reach private fields.
            f.setAccessible(true);
            fields.put(a.name(), f);
            // Attribute type is the field's class name. The attribute is always readable, writable
            // only as the annotation says, and never an is-getter.
            attrs.add(new MBeanAttributeInfo(a.name(), f.getType().getName(), a.name(), true, a.writable(), false));
          }
        }
        for (Method m : c.getDeclaredMethods()) {
          MBeanOperation o = m.getAnnotation(MBeanOperation.class);
          if (o != null) {
            m.setAccessible(true);
            methods.add(m);
            // The second MBeanOperationInfo, built straight from the Method, is used only for its
            // parameter signature.
            ops.add(new MBeanOperationInfo(m.getName(), o.description(), new MBeanOperationInfo(o.description(), m).getSignature(),
                m.getReturnType().getName(), o.impactType().value));
          }
        }
      }
      // No constructors or notifications are described, so those two arrays are passed as null.
      info = new MBeanInfo(bean.getClass().getName(), description, attrs.toArray(new MBeanAttributeInfo[0]),
          null, ops.toArray(new MBeanOperationInfo[0]), null);
    }

    /**
     * Shared by get and set, so an unknown name raises AttributeNotFoundException in both.
     */
    private Field field(String name) throws AttributeNotFoundException {
      Field f = fields.get(name);
      if (f == null) {
        throw new AttributeNotFoundException(name);
      }
      return f;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, ReflectionException {
      try {
        return field(attribute).get(bean);
      } catch (IllegalAccessException e) {
        throw new ReflectionException(e);
      }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, ReflectionException {
      Field f = field(attribute.getName());
      // Read-only fields are refused with AttributeNotFoundException. A value of the wrong type
      // makes Field.set throw IllegalArgumentException, which passes through unwrapped.
      if (!f.getAnnotation(MBeanFieldAttribute.class).writable()) {
        throw new AttributeNotFoundException("Attribute " + attribute.getName() + " is not writable");
      }
      try {
        f.set(bean, attribute.getValue());
      } catch (IllegalAccessException e) {
        throw new ReflectionException(e);
      }
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
      AttributeList list = new AttributeList();
      for (String name : attributes) {
        try {
          // A name that fails is skipped, so the list can be shorter than the request.
          list.add(new Attribute(name, getAttribute(name)));
        } catch (Exception e) {
          // left out, as the DynamicMBean contract says
        }
      }
      return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
      AttributeList list = new AttributeList();
      for (Attribute attribute : attributes.asList()) {
        try {
          setAttribute(attribute);
          // Only attributes that were actually set appear in the returned list.
          list.add(attribute);
        } catch (Exception e) {
          // left out, as the DynamicMBean contract says
        }
      }
      return list;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
      // A null signature counts as no parameters.
      String[] sig = signature != null ? signature : new String[0];
      for (Method m : methods) {
        // Compares Class names, such as int or java.lang.String, in the form JMX clients send. The
        // first method whose name and types both match is called.
        String[] types = Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(String[]::new);
        if (m.getName().equals(actionName) && Arrays.equals(types, sig)) {
          try {
            return m.invoke(bean, params);
          } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // Exceptions from the operation are passed on inside MBeanException; Errors and other
            // non-Exception throwables are wrapped in a RuntimeException first.
            throw new MBeanException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
          } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
          }
        }
      }
      // With no match, the message names the call; for example, reset with one int gives
      // reset[int].
      throw new ReflectionException(new NoSuchMethodException(actionName + Arrays.toString(sig)));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
      return info;
    }
  }
}
