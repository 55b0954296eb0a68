package seltevo.billing.server.admin.licview;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import seltevo.billing.server.util.FileUtils;
import seltevo.billing.server.util.ModuleLicenseSet;

/**
 * Read-only snapshot of the licence data held by {@link FileUtils}: the licensed modules with
 * their contract limit and end date, and the current contract count of each module as last
 * counted by FileUtils' own background check. Nothing here changes the licence state.
 */
public class Temp
{
	private static final Logger log = Logger.getLogger( Temp.class );

	private final Map<String, ModuleLicenseSet> modules;
	private final Map<String, Integer> usage;

	private Temp( Map<String, ModuleLicenseSet> modules, Map<String, Integer> usage )
	{
		this.modules = modules;
		this.usage = usage;
	}

	/**
	 * A new snapshot of the current licence data.
	 */
	public static Temp getTemp()
	{
		// TreeMap keeps the module names sorted, so getMName lists them in string order.
		Map<String, ModuleLicenseSet> modules = new TreeMap<String, ModuleLicenseSet>();
		Map<String, Integer> usage = new HashMap<String, Integer>();

		FileUtils fileUtils = FileUtils.getFileUtils();
		// Without a FileUtils instance, or after any failure below, the snapshot is empty or
		// partly filled instead of failing.
		if( fileUtils != null )
		{
			try
			{
				Map<?, ?> licModules = (Map<?, ?>)readField( FileUtils.class, fileUtils, "modules" );
				if( licModules != null )
				{
					for( Map.Entry<?, ?> e : licModules.entrySet() )
					{
						modules.put( (String)e.getKey(), (ModuleLicenseSet)e.getValue() );
					}
				}

				Object refresher = readField( FileUtils.class, fileUtils, "refresher" );
				if( refresher != null )
				{
					// The field is looked up on the refresher's runtime class, and
					// getDeclaredField finds only fields declared by that class itself.
					Map<?, ?> moduleUsage = (Map<?, ?>)readField( refresher.getClass(), refresher, "moduleUsage" );
					if( moduleUsage != null )
					{
						// the map is refilled by the refresher thread; a copy taken during a refill is retried once
						for( int i = 0; i < 2; i++ )
						{
							try
							{
								// Cleared so a retry does not keep entries from the failed copy.
								usage.clear();
								// The entries are copied before iterating, so the loop does not
								// walk the live map.
								for( Map.Entry<?, ?> e : new ArrayList<Map.Entry<?, ?>>( moduleUsage.entrySet() ) )
								{
									usage.put( (String)e.getKey(), (Integer)e.getValue() );
								}
								break;
							}
							catch( RuntimeException e )
							{
								log.debug( e.getMessage(), e );
							}
						}
					}
				}
			}
			catch( Exception e )
			{
				log.error( "Can't read licence data: " + e.getMessage(), e );
			}
		}

		return new Temp( modules, usage );
	}

	private static Object readField( Class<?> clazz, Object object, String name )
		throws ReflectiveOperationException
	{
		Field field = clazz.getDeclaredField( name );
		field.setAccessible( true );
		return field.get( object );
	}

	/**
	 * Names of the licensed modules.
	 */
	public Iterable<String> getMName()
	{
		// A copy, so callers can neither change the snapshot nor see it change.
		return Collections.unmodifiableList( new ArrayList<String>( modules.keySet() ) );
	}

	/**
	 * Contracts of the module open today (0 until the licence check has counted them).
	 */
	public int getMCurrContract( String name )
	{
		Integer count = usage.get( name );
		return count == null ? 0 : count;
	}

	/**
	 * Contract limit of the module (0 - no limit).
	 */
	public int getMMaxContract( String name )
	{
		ModuleLicenseSet set = modules.get( name );
		return set == null ? 0 : set.getLimit();
	}

	/**
	 * Date the module's licence is valid through.
	 */
	public Calendar getMDateAvail( String name )
	{
		ModuleLicenseSet set = modules.get( name );
		return set == null ? null : set.getDateAvail();
	}
}
