package ru.seltevo.bgbilling.server.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Chooses the trash (details) database of a table.
 * <p>
 * Each trash base <code>db.trash.&lt;id&gt;.*</code> lists the tables it keeps in
 * <code>db.trash.&lt;id&gt;.tables=&lt;prefix&gt;[,&lt;prefix&gt;...]</code> (table name prefixes, e.g.
 * <code>log_session_,server_current_actions</code>). The longest matching prefix wins.
 */
public class TrashDatabaseSelector
{
	private static final Logger log = Logger.getLogger( TrashDatabaseSelector.class );

	/** table name prefix - trash base id */
	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

	public TrashDatabaseSelector( DefaultServerSetup setup )
	{
		for( Map.Entry<String, Map<String, String>> me : setup.parseObjectsNoOrder( "db.trash." ).entrySet() )
		{
			String tables = me.getValue().get( "tables" );
			if( tables == null )
			{
				continue;
			}
			// Commas, semicolons and whitespace all separate prefixes; a leading separator yields
			// an empty first element, which the length check drops.
			for( String prefix : tables.split( "[,;\\s]+" ) )
			{
				if( prefix.length() > 0 )
				{
					// A prefix listed by two bases keeps the base seen last.
					prefixes.put( prefix, me.getKey() );
					log.info( "Tables " + prefix + "* are kept in trash base " + me.getKey() );
				}
			}
		}
	}

	/**
	 * @return id of the trash base keeping the table, or null if the table is kept in the master base
	 */
	public String getDatabaseName( String tableName )
	{
		String result = null;
		int length = -1;
		if( tableName != null )
		{
			for( Map.Entry<String, String> me : prefixes.entrySet() )
			{
				String prefix = me.getKey();
				// For table "log_session_5" with prefixes "log_" and "log_session_", the longer
				// one wins whatever the map order.
				if( prefix.length() > length && tableName.startsWith( prefix ) )
				{
					result = me.getValue();
					length = prefix.length();
				}
			}
		}
		return result;
	}
}
