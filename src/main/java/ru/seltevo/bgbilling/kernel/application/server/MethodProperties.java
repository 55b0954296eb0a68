package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имена параметров метода или конструктора по порядку (аналог {@link java.beans.ConstructorProperties}
 * для методов), используются {@link Application} при построении бинов из XML.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR } )
public @interface MethodProperties
{
	// One name per parameter, in declaration order, because parameter names are not kept at
	// runtime by default.
	String[] value();
}
