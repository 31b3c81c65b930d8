/*
 * Marks a method that DynamicMBeanAPI shows as an operation, with a description and an impact
 * kind.
 */
package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

/**
 * Shows a method as an MBean operation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanOperation {
  String description();

  ImpactType impactType();

  enum ImpactType {
    /**
     * Maps to the JMX constant for read-only operations; value is passed as the operation's
     * impact.
     */
    INFO(MBeanOperationInfo.INFO);

    public final int value;

    ImpactType(int value) {
      this.value = value;
    }
  }
}
