package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.util.Date;

/**
 * Класс периода с учётом времени (час и минуты)
 */
public class PeriodWithTime extends Period
{
	/**
	 * Same dates as Period; only the text form also shows hours and minutes.
	 */
	public PeriodWithTime()
	{
		super();
	}

	public PeriodWithTime( Date fromDate, Date toDate )
	{
		super( fromDate, toDate );
	}

	@Override
	public String toString()
	{
		return TimeUtils.formatPeriodWithTime(this);
	}
}
