package ru.seltevo.bgbilling.modules.inet.api.server;

import java.util.Calendar;
import java.util.Date;

import seltevo.billing.common.TimeUtils;

/**
 * Of the Inet module (not in this tree) only the period bounds its IP resources use: the
 * start of the first day and the end of the last day of a period in milliseconds.
 */
public class InetUtils
{
	public static long dateFrom( Date date, Calendar utilCalendar )
	{
		return TimeUtils.convertDateToMillisFrom( utilCalendar, date );
	}

	/**
	 * Pairs with dateFrom. Pass the same calendar to both so the two bounds use one time zone.
	 */
	public static long dateTo( Date date, Calendar utilCalendar )
	{
		return TimeUtils.convertDateToMillisTo( utilCalendar, date );
	}
}
