/*
 * Predicate that tells whether a value of type C matches.
 */
package ru.seltevo.common.util;

public interface Matcher<C> {
	boolean matched(C value);
}
