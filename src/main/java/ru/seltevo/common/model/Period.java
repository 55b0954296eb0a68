/*
 * Holds a date range whose two ends may each be null, and can also be built inside a single month
 * with the day bounds kept within that month. Periods sort by start and then by end, and a null
 * bound sorts before a set one at either end.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Класс периода
 */
public class Period implements Comparable<Period>
{
	/** Дата начала периода */
	private Date dateFrom;
	/** Дата окончания периода */
	private Date dateTo;

	/**
	 * Создаёт не заданный период
	 */
	public Period()
	{
	}

	public Period( Date fromDate, Date toDate )
	{
		this.dateFrom = fromDate;
		this.dateTo = toDate;
	}

	/**
	 * 
	 * @param year year
	 * @param month from 0-11 
	 * @param day_from day month start from 1
	 * @param day_to day month end from 1
	 */
	public Period(int year, int month, int day_from, int day_to)
	{
		// Starting on day 1 lets getActualMinimum and getActualMaximum read the real bounds of the
		// given month.
		GregorianCalendar cal1 = new GregorianCalendar(year, month, 1);
		// A day_from below 1 is raised to 1, but it is never capped, so a value past the month's
		// end rolls into the next month under the calendar's default lenient mode.
		cal1.set(Calendar.DATE, Math.max(day_from, cal1.getActualMinimum(Calendar.DAY_OF_MONTH)));
		dateFrom = cal1.getTime();
		// A day_to past the month's end is capped, e.g. month 1 (February) in a non-leap year with
		// day_to 31 gives day 28; both ends fall at midnight.
		cal1.set(Calendar.DATE, Math.min(day_to, cal1.getActualMaximum(Calendar.DAY_OF_MONTH)));
		dateTo = cal1.getTime();
	}

	/**
	 * @return Дата начала периода
	 */
	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date date )
	{
		this.dateFrom = date;
	}

	/**
	 * @return Дата окончания периода
	 */
	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date date )
	{
		this.dateTo = date;
	}

	public Calendar getDateFromCalendar()
	{
		return TimeUtils.convertDateToCalendar( dateFrom );
	}

	public Calendar getDateToCalendar()
	{
		return TimeUtils.convertDateToCalendar( dateTo );
	}

	@Override
	public String toString()
	{
		return TimeUtils.formatPeriod(this);
	}

	@Override
	public int compareTo( Period period )
	{
		int result = 0;

		// A null argument is treated like a period with both ends unset.
		Date periodDateFrom = period != null && period.getDateFrom() != null ? period.getDateFrom() : null;
		Date periodDateTo = period != null && period.getDateTo() != null ? period.getDateTo() : null;

		if ( dateFrom == null )
		{
			if ( periodDateFrom == null )
			{
				if ( dateTo == null )
				{
					// Both ends unset on this side: equal only if the other end is also null,
					// otherwise this sorts first.
					result = periodDateTo == null ? 0 : -1;
				}
				else
				{
					result = periodDateTo == null ? 1 : dateTo.compareTo( periodDateTo );
				}
			}
			else
			{
				result = -1;
			}
		}
		else
		{
			if ( periodDateFrom == null )
			{
				result = 1;
			}
			else
			{
				if ( dateFrom.equals( periodDateFrom ) )
				{
					if ( dateTo == null )
					{
						result = periodDateTo == null ? 0 : -1;
					}
					else
					{
						result = periodDateTo == null ? 1 : dateTo.compareTo( periodDateTo );
					}
				}
				else
				{
					// When the starts differ, they alone decide the order and the ends are
					// ignored.
					result = dateFrom.compareTo( periodDateFrom );
				}
			}
		}

		return result;
	}
}
