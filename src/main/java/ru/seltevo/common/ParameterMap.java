package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Read view of String parameters. Subclasses give entrySet() and get(key, def); the typed getters
 * and the prefix views are built on them.
 */
public abstract class ParameterMap
{
	public ParameterMap()
	{}

	/**
	 * All parameters.
	 */
	public abstract Set<Map.Entry<String, String>> entrySet();

	/**
	 * Value of the key, def when there is none.
	 */
	public abstract String get( String key, String def );

	public String get( String key )
	{
		return get( key, null );
	}

	public int getInt( String key, int def )
	{
		return Utils.parseInt( get( key, null ), def );
	}

	public long getLong( String key, long def )
	{
		return Utils.parseLong( get( key, null ), def );
	}

	/**
	 * "1", "true", "yes", "on" are true; a missing or unknown value gives def.
	 */
	public boolean getBoolean( String key, boolean def )
	{
		return Utils.parseBoolean( get( key, null ), def );
	}

	public BigDecimal getBigDecimal( String key, BigDecimal def )
	{
		return Utils.parseBigDecimal( get( key, null ), def );
	}

	public float getFloat( String key, float def )
	{
		return Utils.parseFloat( get( key, null ), def );
	}

	public double getDouble( String key, double def )
	{
		return Utils.parseDouble( get( key, null ), def );
	}

	/**
	 * Comma separated integers of the key; def when the key is missing.
	 */
	public List<Integer> getIntegerList( String key, List<Integer> def )
	{
		String value = get( key, null );
		if( value == null )
		{
			return def;
		}
		// A present but empty value gives an empty list, not def; non-numbers in it are dropped.
		return Utils.toIntegerList( value );
	}

	/**
	 * Keys that start with the prefix, with the prefix cut off.
	 */
	public ParameterMap sub( String prefix )
	{
		Map<String, String> result = new HashMap<String, String>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			String key = e.getKey();
			if( key != null && key.startsWith( prefix ) )
			{
				// A key equal to the prefix itself lands under the empty key "".
				result.put( key.substring( prefix.length() ), e.getValue() );
			}
		}
		// The result is a copy: later changes to this map do not show in it.
		return new DefaultParameterMap( result );
	}

	/**
	 * Groups "prefix&lt;n&gt;.rest=value" by the integer n: n -&gt; {rest=value}. A key
	 * "prefix&lt;n&gt;" without a rest goes in as {""=value}. Keys whose n is not an integer are
	 * skipped.
	 */
	public SortedMap<Integer, ParameterMap> subIndexed( String prefix )
	{
		SortedMap<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			try
			{
				// Heads differing only in spaces, such as "1" and " 1", meet at one integer; the
				// later one in string order replaces the other.
				result.put( Integer.parseInt( e.getKey().trim() ), new DefaultParameterMap( e.getValue() ) );
			}
			catch( NumberFormatException ex )
			{}
		}
		return result;
	}

	/**
	 * Groups "prefix&lt;name&gt;.rest=value" by the name: name -&gt; {rest=value}. A key
	 * "prefix&lt;name&gt;" without a rest goes in as {""=value}.
	 */
	public SortedMap<String, ParameterMap> subKeyed( String prefix )
	{
		SortedMap<String, ParameterMap> result = new TreeMap<String, ParameterMap>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			result.put( e.getKey(), new DefaultParameterMap( e.getValue() ) );
		}
		return result;
	}

	/**
	 * Objects "prefix&lt;n&gt;.field=value" as maps ordered by the integer n (keys whose n is not
	 * an integer are skipped).
	 */
	public List<Map<String, String>> parseObjects( String prefix )
	{
		SortedMap<Integer, Map<String, String>> sorted = new TreeMap<Integer, Map<String, String>>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			try
			{
				sorted.put( Integer.parseInt( e.getKey().trim() ), e.getValue() );
			}
			catch( NumberFormatException ex )
			{}
		}
		// Gaps close up: objects 1 and 5 give a list of two, so a list index is not n.
		return new ArrayList<Map<String, String>>( sorted.values() );
	}

	/**
	 * Objects "prefix&lt;id&gt;.field=value" as id -&gt; {field=value}; any id.
	 */
	public Map<String, Map<String, String>> parseObjectsNoOrder( String prefix )
	{
		// Ids come out in the string order of group(), e.g. "10" before "2".
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			if( !"".equals( e.getKey() ) )
			{
				Map<String, String> fields = e.getValue();
				// A bare "prefix<id>=value" has no field name, so its value is dropped, and an id
				// with nothing else is left out.
				fields.remove( "" );
				if( !fields.isEmpty() )
				{
					result.put( e.getKey(), fields );
				}
			}
		}
		return result;
	}

	/**
	 * This map's parameters overlaid by the given ones: get looks in local first.
	 */
	public ParameterMap inherit( final ParameterMap local )
	{
		if( local == null )
		{
			return this;
		}
		final ParameterMap parent = this;
		return new ParameterMap()
		{
			@Override
			public String get( String key, String def )
			{
				String result = local.get( key, null );
				// Only null falls through to the parent; an empty string in local hides the
				// parent's value.
				return result != null ? result : parent.get( key, def );
			}

			@Override
			public Set<Map.Entry<String, String>> entrySet()
			{
				Map<String, String> result = new LinkedHashMap<String, String>();
				for( Map.Entry<String, String> e : parent.entrySet() )
				{
					result.put( e.getKey(), e.getValue() );
				}
				for( Map.Entry<String, String> e : local.entrySet() )
				{
					// Local entries are put last so they win; an overridden key keeps the parent's
					// position.
					result.put( e.getKey(), e.getValue() );
				}
				return Collections.unmodifiableMap( result ).entrySet();
			}
		};
	}

	/**
	 * Keys after the prefix split at the first dot: head -&gt; {tail=value}; no dot gives the tail
	 * "".
	 */
	private Map<String, Map<String, String>> group( String prefix )
	{
		Map<String, Map<String, String>> result = new TreeMap<String, Map<String, String>>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			String key = e.getKey();
			if( key == null || !key.startsWith( prefix ) )
			{
				continue;
			}
			String rest = key.substring( prefix.length() );
			// Only the first dot splits: "prefix1.a.b" gives head "1" and tail "a.b".
			int dot = rest.indexOf( '.' );
			String head = dot < 0 ? rest : rest.substring( 0, dot );
			String tail = dot < 0 ? "" : rest.substring( dot + 1 );
			Map<String, String> fields = result.get( head );
			if( fields == null )
			{
				result.put( head, fields = new LinkedHashMap<String, String>() );
			}
			fields.put( tail, e.getValue() );
		}
		return result;
	}

	/**
	 * "key=value" lines.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> e : entrySet() )
		{
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( "\r\n" );
		}
		return sb.toString();
	}

	/**
	 * Read-only parameters over a map.
	 */
	public static class DefaultParameterMap
		extends ParameterMap
	{
		private final Map<String, String> data;

		@SuppressWarnings( "unchecked" )
		public DefaultParameterMap( Map<?, ?> data )
		{
			// The map is wrapped, not copied: later changes to it show through, and get turns
			// non-String values into strings with toString.
			this.data = data != null ? (Map<String, String>)data : Collections.<String, String>emptyMap();
		}

		@Override
		public Set<Map.Entry<String, String>> entrySet()
		{
			return Collections.unmodifiableMap( data ).entrySet();
		}

		@Override
		public String get( String key, String def )
		{
			Object result = data.get( key );
			return result != null ? result.toString() : def;
		}
	}
}
