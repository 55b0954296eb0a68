package ru.seltevo.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Settings as "key=value" pairs: from a properties bundle, from text lines, from a map, or from
 * the active module_config row of a module. An optional parent gives the values this one lacks.
 */
public class Preferences
	extends ParameterMap
{
	private static final Logger log = Logger.getLogger( Preferences.class );

	/**
	 * The parameters. Readers see a whole map: set() and updateData() replace it.
	 */
	protected volatile Map<String, String> data = new LinkedHashMap<String, String>();

	/**
	 * Name of the properties bundle ("data.data" is data/data.properties), null if none.
	 */
	protected String bundleName;

	/**
	 * Values not found here are taken from the parent, if any.
	 */
	private final ParameterMap parent;

	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

	public Preferences()
	{
		this.parent = null;
	}

	/**
	 * Loads the properties bundle: resource &lt;name with '.' as '/'&gt;.properties on the class
	 * path or, failing that, the file of that path relative to the working directory.
	 */
	public Preferences( String bundleName )
	{
		this.parent = null;
		this.bundleName = bundleName;
		Map<String, String> map = new LinkedHashMap<String, String>();
		loadBundle( map );
		this.data = map;
	}

	/**
	 * "key=value" lines of the text split by the separator ("\n", "\r\n"). Blank lines and lines
	 * starting with '#' are skipped.
	 */
	public Preferences( String text, String separator )
	{
		this( null, text, separator );
	}

	/**
	 * As Preferences(text, separator), taking missing values from the parent.
	 */
	public Preferences( ParameterMap parent, String text, String separator )
	{
		this.parent = parent;
		Map<String, String> map = new LinkedHashMap<String, String>();
		parseText( text, separator, map );
		this.data = map;
	}

	public Preferences( Map<String, String> data )
	{
		this.parent = null;
		if( data != null )
		{
			// Copied, so later changes to the caller's map do not show here; null leaves the map
			// empty.
			this.data = new LinkedHashMap<String, String>( data );
		}
	}

	@Override
	public String get( String key, String def )
	{
		String result = data.get( key );
		if( result == null )
		{
			// def reaches the parent, so it applies only when neither map has the key.
			return parent != null ? parent.get( key, def ) : def;
		}
		return result;
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet()
	{
		if( parent == null )
		{
			// set() and updateData() swap in a new map instead of changing the old one, so this
			// view keeps the values of the moment it was taken.
			return Collections.unmodifiableMap( data ).entrySet();
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for( Map.Entry<String, String> e : parent.entrySet() )
		{
			result.put( e.getKey(), e.getValue() );
		}
		result.putAll( data );
		return Collections.unmodifiableMap( result ).entrySet();
	}

	/**
	 * Sets (or with null removes) one value.
	 */
	public synchronized void set( String key, String value )
	{
		// Copy, change, then swap the volatile reference: readers never lock and never see a
		// half-changed map, and the lock keeps two writers from losing each other's change.
		Map<String, String> map = new LinkedHashMap<String, String>( data );
		if( value == null )
		{
			map.remove( key );
		}
		else
		{
			map.put( key, value );
		}
		data = map;
	}

	/**
	 * Sets the value's string form.
	 */
	public void putObject( String key, Object value )
	{
		set( key, value != null ? String.valueOf( value ) : null );
	}

	/**
	 * Replaces all parameters.
	 */
	public synchronized void updateData( Map<String, String> newData )
	{
		data = newData != null ? new LinkedHashMap<String, String>( newData ) : new LinkedHashMap<String, String>();
	}

	/**
	 * Puts the bundle's properties into the map (nothing when there is no bundle).
	 */
	public void loadBundle( Map<String, String> map )
	{
		if( Utils.isBlankString( bundleName ) )
		{
			return;
		}
		String path = bundleName.replace( '.', '/' ) + ".properties";
		InputStream is = null;
		try
		{
			// Lookup order is the context class loader, this class's loader, then the file; the
			// first found wins.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if( cl != null )
			{
				is = cl.getResourceAsStream( path );
			}
			if( is == null )
			{
				is = Preferences.class.getClassLoader().getResourceAsStream( path );
			}
			if( is == null )
			{
				File file = new File( path );
				if( file.isFile() )
				{
					is = new FileInputStream( file );
				}
			}
			if( is == null )
			{
				log.error( "Properties " + path + " not found (bundle " + bundleName + ")" );
				return;
			}
			Properties props = new Properties();
			props.load( new InputStreamReader( is, StandardCharsets.UTF_8 ) );
			for( String name : props.stringPropertyNames() )
			{
				map.put( name, props.getProperty( name ).trim() );
			}
		}
		catch( IOException e )
		{
			log.error( "Error reading " + path + ": " + e.getMessage(), e );
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch( IOException e )
				{}
			}
		}
	}

	/**
	 * Puts the parameters of the active configuration of module mid (0 is the kernel) into the
	 * map. Errors are logged.
	 */
	public void loadModuleSetup( Connection con, int mid, Map<String, String> map )
	{
		if( con == null )
		{
			log.error( "No connection to load the config of module " + mid );
			return;
		}
		// Newest active row only, by dt then id; with no such row the map is left unchanged.
		String query = "SELECT config FROM module_config WHERE mid=? AND active=1 ORDER BY dt DESC, id DESC LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mid );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					parseText( rs.getString( 1 ), null, map );
				}
			}
		}
		catch( SQLException e )
		{
			log.error( "Error loading config of module " + mid + ": " + e.getMessage(), e );
		}
	}

	/**
	 * "key=value" lines into the map; separator null splits at "\r\n" or "\n". The key and the
	 * value are trimmed; the value is everything after the first '='.
	 */
	protected static void parseText( String text, String separator, Map<String, String> map )
	{
		if( text == null )
		{
			return;
		}
		String[] lines;
		// "\n" and "\r\n" use the same pattern, which also takes a lone "\r", so mixed line ends
		// split right.
		if( separator == null || separator.length() == 0 || "\n".equals( separator ) || "\r\n".equals( separator ) )
		{
			lines = text.split( "\r?\n|\r" );
		}
		else
		{
			// Quoted so that a separator like "|" or "." is taken literally.
			lines = text.split( java.util.regex.Pattern.quote( separator ) );
		}
		for( String line : lines )
		{
			String trimmed = line.trim();
			if( trimmed.length() == 0 || trimmed.startsWith( "#" ) )
			{
				continue;
			}
			int eq = trimmed.indexOf( '=' );
			// Skips lines without '=' and lines starting with '=', which would give an empty key.
			if( eq <= 0 )
			{
				continue;
			}
			// A later duplicate key replaces the earlier one; "url=a=b" gives the value "a=b".
			map.put( trimmed.substring( 0, eq ).trim(), trimmed.substring( eq + 1 ).trim() );
		}
	}

	public void addActionListener( ActionListener listener )
	{
		listeners.add( listener );
	}

	public void removeActionListener( ActionListener listener )
	{
		listeners.remove( listener );
	}

	/**
	 * Passes the event to the listeners; a failing listener is logged.
	 */
	protected void throwActionEvent( ActionEvent event )
	{
		// The list iterates over a snapshot, so a listener may add or remove listeners while the
		// event is passed.
		for( ActionListener listener : listeners )
		{
			try
			{
				listener.actionPerformed( event );
			}
			catch( Exception e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Own "key=value" lines joined with "\r\n".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Only own values; the parent's are left out, unlike entrySet().
		for( Map.Entry<String, String> e : data.entrySet() )
		{
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( "\r\n" );
		}
		return sb.toString();
	}
}
