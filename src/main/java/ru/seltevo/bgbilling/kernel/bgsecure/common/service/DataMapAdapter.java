/*
 * Converts between the users DataMap and a list of key/value Entry objects for XML binding:
 * marshal walks entrySet into Entries, unmarshal puts each Entry back into a new DataMap. Null
 * maps to null in both directions.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.DataMap;

/**
 * Binds the users map of {@link UserService#getUsersMap()} as a list of (id, user) entries: a JAX-WS
 * response wrapper can't carry a Map property itself.
 */
public class DataMapAdapter
	extends XmlAdapter<DataMapAdapter.Entries, DataMap<Integer, User>>
{
	public static class Entry
	{
		@XmlElement
		public Integer key;
		@XmlElement
		public User value;
	}

	public static class Entries
	{
		/**
		 * Each Entry becomes an entry element; the list starts empty, so Entries built with no
		 * entries unmarshals to an empty map.
		 */
		@XmlElement( name = "entry" )
		public List<Entry> entries = new ArrayList<Entry>();
	}

	@Override
	public DataMap<Integer, User> unmarshal( Entries v )
	{
		if( v == null )
		{
			return null;
		}
		DataMap<Integer, User> result = new DataMap<Integer, User>();
		// Each entry is put in turn, so a later entry with an equal key overwrites an earlier one.
		for( Entry e : v.entries )
		{
			result.put( e.key, e.value );
		}
		return result;
	}

	@Override
	public Entries marshal( DataMap<Integer, User> v )
	{
		if( v == null )
		{
			return null;
		}
		Entries result = new Entries();
		// The list follows the map's iteration order, whatever DataMap yields.
		for( Map.Entry<Integer, User> e : v.entrySet() )
		{
			Entry entry = new Entry();
			entry.key = e.getKey();
			entry.value = e.getValue();
			result.entries.add( entry );
		}
		return result;
	}
}
