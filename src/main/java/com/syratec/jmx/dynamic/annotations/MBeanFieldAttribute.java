/*
 * Marks a field that DynamicMBeanAPI shows under the given attribute name, always readable and
 * writable only when writable is true.
 */
package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Shows a field as an MBean attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MBeanFieldAttribute {
  String name();

  boolean writable();
}
