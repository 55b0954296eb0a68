/*
 * Runtime annotation on a type that carries a required text, so reflection can read it while the
 * program runs.
 */
package ru.seltevo.common.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Human readable description of a class.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface Description
{
	String value();
}
