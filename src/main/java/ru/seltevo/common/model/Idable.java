package ru.seltevo.common.model;

/**
 * Object identified by an int id.
 */
public interface Idable
{
	/**
	 * Same signature as in ListItem, so a class can implement both.
	 */
	public int getId();
}
