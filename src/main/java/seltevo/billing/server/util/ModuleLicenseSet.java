package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Licence entries of one module (several licence lines may name the same module).
 * The module is licensed while at least one entry is in force; its contract limit is that of the
 * entries in force (0 - no limit, if any entry in force has no limit).
 */
public class ModuleLicenseSet
{
	private final List<LicenseEntry> entries = new ArrayList<LicenseEntry>();

	public synchronized void add( LicenseEntry entry )
	{
		entries.add( entry );
	}

	public synchronized List<LicenseEntry> getEntries()
	{
		// A copy, so callers can iterate without holding the lock while entries are added.
		return Collections.unmodifiableList( new ArrayList<LicenseEntry>( entries ) );
	}

	/**
	 * True if an entry is in force today.
	 */
	public synchronized boolean isValid()
	{
		// One instant for all entries, so each is judged against the same moment.
		Calendar now = Calendar.getInstance();
		for( LicenseEntry entry : entries )
		{
			if( entry.isValid( now ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Contract limit of the entries in force today: 0 if one of them has no limit, else the
	 * largest one; 0 if no entry is in force.
	 */
	public synchronized int getLimit()
	{
		Calendar now = Calendar.getInstance();
		int limit = 0;
		for( LicenseEntry entry : entries )
		{
			if( entry.isValid( now ) )
			{
				// An unlimited entry in force wins over any limit: limits 100 and 0 give 0, 100
				// and 500 give 500.
				if( entry.getLimit() == 0 )
				{
					return 0;
				}
				limit = Math.max( limit, entry.getLimit() );
			}
		}
		return limit;
	}

	/**
	 * The latest date any entry is valid through, null if there is none.
	 */
	public synchronized Calendar getDateAvail()
	{
		Calendar result = null;
		for( LicenseEntry entry : entries )
		{
			// Entries not in force count too; entries without a date are skipped.
			if( entry.getDate() != null && ( result == null || entry.getDate().after( result ) ) )
			{
				result = entry.getDate();
			}
		}
		// A copy, so the caller can not move an entry's date.
		return result == null ? null : (Calendar)result.clone();
	}
}
