package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Months touched by a change (e.g. a login moved between contracts) that must be recalculated.
 * A period without an end runs to the current month.
 */
public class MonthForRecalc
{
	/** First days of the months, ascending. */
	private final SortedSet<Date> months = new TreeSet<Date>();

	public void addPeriod( Date dateFrom, Date dateTo )
	{
		if( dateFrom == null )
		{
			return;
		}
		Calendar month = firstDay( dateFrom );
		Calendar last = firstDay( dateTo != null ? dateTo : new Date() );
		// E.g. 15 Jan to 3 Mar adds 1 Jan, 1 Feb and 1 Mar; an end before the start adds nothing.
		// Months already in the set are not repeated.
		while( !month.after( last ) )
		{
			months.add( month.getTime() );
			month.add( Calendar.MONTH, 1 );
		}
	}

	/**
	 * @return first days of the months to recalculate, ascending
	 */
	public SortedSet<Date> getMonths()
	{
		// The live set, not a copy.
		return months;
	}

	/**
	 * @return first day of the earliest month, null if there is none
	 */
	public Date getMinMonth()
	{
		return months.isEmpty() ? null : months.first();
	}

	private static Calendar firstDay( Date date )
	{
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		// Midnight of the first day in the default time zone, so any two dates of one month give
		// equal Dates.
		return new GregorianCalendar( result.get( Calendar.YEAR ), result.get( Calendar.MONTH ), 1 );
	}
}
