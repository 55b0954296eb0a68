/*
 * Holds one row of month, weekday, day-of-month and hour masks and tests a time against them
 * through TimeUtils.checkMasks.
 */
package seltevo.billing.server.processor;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LC_TimeCondition {

	private int hours = 0;
	private int days_of_week = 0;
	private int months = 0;
	private int days_of_month = 0;
	
	public LC_TimeCondition(int mm, int dw, int dm, int hh)
	{
		this.hours = hh;
		this.days_of_week = dw;
		this.days_of_month = dm;
		this.months = mm;
	}
	
	public boolean check(Calendar time)
	{
		return TimeUtils.checkMasks(time, hours, 
				days_of_week, months, days_of_month);
	}
	
	public boolean check(int yy, int mm, int dm, int hh)
	{
		// mm is zero-based as in GregorianCalendar, and minutes are set to 0.
		return check(new GregorianCalendar(yy, mm, dm, hh, 0));
	}
	
	public boolean check_month(int mm)
	{
		// A months mask of 0 matches any month; 5 (bits 0 and 2) matches only mm 0 and 2.
		boolean value = true;
		if (months > 0)
		{
			value = (months & (1 << mm))>0;
		}
		return value;
	}
}
