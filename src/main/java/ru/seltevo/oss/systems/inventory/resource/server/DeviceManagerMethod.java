package ru.seltevo.oss.systems.inventory.resource.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Используется для регистрации методов для отображения по интерфейсу
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface DeviceManagerMethod
{
    /**
     * Название метода, которое будет отображаться в списке доступных методов
     *
     */
    String title();

    /**
     * Тип блока, который идентифицирует сущности,
     * для которых используется метод
     */
    DeviceManagerMethodType[] types() default { DeviceManagerMethodType.DEVICE };
}
