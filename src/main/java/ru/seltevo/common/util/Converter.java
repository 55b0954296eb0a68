/*
 * Converts one value of type A into a value of type B.
 */
package ru.seltevo.common.util;

public interface Converter<A, B> {

    B convert(A from);
}
