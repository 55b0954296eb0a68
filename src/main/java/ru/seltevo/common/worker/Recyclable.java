package ru.seltevo.common.worker;

/**
 * Object that frees its resources so it can be reused (or dropped).
 */
public interface Recyclable
{
	/**
	 * Frees held resources before the object is reused or dropped.
	 */
	public void recycle();
}
