package ru.seltevo.bgbilling.server.util;

import java.util.ArrayList;
import java.util.List;

import seltevo.billing.common.TimeUtils;

/**
 * Trace kept in memory; {@link #getReport()} gives the steps one per line with their time.
 */
public class TraceImpl
	implements Trace
{
	private final List<String> entries = new ArrayList<String>();

	@Override
	public synchronized void trace( String message )
	{
		// Time is taken when the step is added, not when the report is built.
		entries.add( TimeUtils.format( new java.util.Date(), "HH:mm:ss.SSS" ) + " " + message );
	}

	public synchronized String getReport()
	{
		StringBuilder sb = new StringBuilder();
		for( String entry : entries )
		{
			sb.append( entry ).append( '\n' );
		}
		return sb.toString();
	}
}
