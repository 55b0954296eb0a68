package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Map returned by web services; JAXB binds a property of a Map subtype as a list of entries.
 */
public class DataMap<K, V>
	extends HashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public DataMap()
	{}

	public DataMap( Map<? extends K, ? extends V> map )
	{
		// Copies the entries; later changes to the given map do not show here.
		super( map );
	}
}
