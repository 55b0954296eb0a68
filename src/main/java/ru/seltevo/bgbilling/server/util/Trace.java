package ru.seltevo.bgbilling.server.util;

/**
 * Трассировка обработки (например, RADIUS пакета): записи о шагах обработки.
 */
public interface Trace
{
	/**
	 * Adds a step to the trace.
	 */
	public void trace( String message );
}
