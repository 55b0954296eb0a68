/*
 * Abstract base that holds a writer class. The base write throws IllegalArgumentException for any
 * argument that is not an instance of that class, null included.
 */
package seltevo.billing.common;

import java.io.IOException;

/**
 * Обертка Writer по типу Reader.
 *
 */
public abstract class Writable
{
	private final Class<?> clazz;

	public Writable(Class<?> clazz)
	{
		this.clazz = clazz;
	}

	public void write(Object w)
		throws IOException
	{
		if (!clazz.isInstance(w))
			throw new IllegalArgumentException();
	}

	public Class<?> getWriterClass()
	{
		return clazz;
	}
}
