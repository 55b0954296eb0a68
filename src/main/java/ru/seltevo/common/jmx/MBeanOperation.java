package ru.seltevo.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that AnnotatedMBean shows as an MBean operation.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface MBeanOperation
{
	/**
	 * Text shown with the operation; empty when not given.
	 */
	String description() default "";
}
