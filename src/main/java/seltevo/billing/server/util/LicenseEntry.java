package seltevo.billing.server.util;

import java.util.Calendar;

/**
 * One module line of the licence: the date the licence is valid through and the contract
 * limit (0 - no limit).
 */
public class LicenseEntry
{
	private final Calendar date;
	private final int limit;

	public LicenseEntry( Calendar date, int limit )
	{
		this.date = date;
		this.limit = limit;
	}

	public Calendar getDate()
	{
		return date;
	}

	public int getLimit()
	{
		return limit;
	}

	/**
	 * True while the given day is not after the licence date (the date itself is included).
	 */
	public boolean isValid( Calendar day )
	{
		// Without a date, the entry is never valid.
		if( date == null )
		{
			return false;
		}
		// For a date of 31 March, 31 March 18:00 is valid and 1 April 00:00 is not. The clone in
		// endOfDay leaves the stored date unchanged.
		return !day.after( endOfDay( date ) );
	}

	private static Calendar endOfDay( Calendar date )
	{
		Calendar end = (Calendar)date.clone();
		end.set( Calendar.HOUR_OF_DAY, 23 );
		end.set( Calendar.MINUTE, 59 );
		end.set( Calendar.SECOND, 59 );
		end.set( Calendar.MILLISECOND, 999 );
		return end;
	}
}
