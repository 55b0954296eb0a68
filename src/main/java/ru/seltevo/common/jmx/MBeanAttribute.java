package ru.seltevo.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter/setter (or a field) that AnnotatedMBean shows as an MBean attribute.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.FIELD } )
public @interface MBeanAttribute
{
	// Text shown with the attribute; empty when not given.
	String description() default "";
}
