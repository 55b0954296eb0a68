package ru.seltevo.common.util;

/**
 * Gives the bounds of a range object.
 *
 * @param <R> range type
 * @param <C> bound type
 */
public interface Ranger<R, C>
{
	/**
	 * Lower bound of the given range.
	 */
	public C getMinValue( R range );

	public C getMaxValue( R range );
}
