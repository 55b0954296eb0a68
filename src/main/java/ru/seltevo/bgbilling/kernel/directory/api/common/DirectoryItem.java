package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, содержащая информацию о справочнике
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DirectoryItem {
    /**
     * Класс события изменения элемента справочника
     *
     * @return event class
     */
    Class<? extends DirectoryItemModifiedEvent<?>> eventClass();

    /**
     * Класс сервиса справочника
     *
     * @return service class
     */
    Class<?> serviceClass() default Object.class;

    /**
     * Префикс для удаления данных
     */
    String deletePrefix() default "";
}
