package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances {@link com.syratec.jmx.dynamic.DynamicMBeanAPI} shows as MBeans.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBean {
  String description();

  /**
   * Used when registerMBean gets a null name, and it must parse as an ObjectName.
   */
  String objectName();
}
