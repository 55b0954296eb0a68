/*
 * Gathers characters until a newline, then logs the line through the category at the fixed level,
 * dropping carriage returns. A per-thread flag is set during the log call. While it is set,
 * anything that call writes is printed to the original stream instead, so that output does not
 * come back here.
 */
package ru.seltevo.common.logging;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.log4j.Category;
import org.apache.log4j.Level;

/**
 * PrintWriter that sends each line to a log4j category. Output written while that category is
 * itself logging goes to the given stream.
 */
public class LoggingPrintWriter
	extends PrintWriter
{
	private final PrintStream original;
	private final Category category;
	private final Level level;

	private final StringBuilder line = new StringBuilder( 256 );

	private static final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();

	public LoggingPrintWriter( PrintStream original, Category category, Level level )
	{
		super( original, true );
		this.original = original;
		this.category = category;
		this.level = level;
	}

	@Override
	public void write( int c )
	{
		write( new char[] { (char)c }, 0, 1 );
	}

	@Override
	public void write( String s, int off, int len )
	{
		// Goes through the char path so that every write shares the one line buffer and the
		// re-entry check.
		write( s.toCharArray(), off, len );
	}

	@Override
	public void write( char[] buf, int off, int len )
	{
		if( logging.get() != null )
		{
			original.print( new String( buf, off, len ) );
			return;
		}
		synchronized( line )
		{
			for( int i = off, end = off + len; i < end; i++ )
			{
				char c = buf[i];
				if( c == '\n' )
				{
					flushLine();
				}
				else if( c != '\r' )
				{
					line.append( c );
				}
			}
		}
	}

	@Override
	public void println()
	{
		// Always a bare newline, which is what ends a line here, whatever the platform's line
		// separator is.
		write( '\n' );
	}

	private void flushLine()
	{
		String text = line.toString();
		line.setLength( 0 );
		logging.set( Boolean.TRUE );
		try
		{
			category.log( level, text );
		}
		finally
		{
			logging.remove();
		}
	}

	/**
	 * Empty: flushing never logs a partial line; text logs only when its newline arrives.
	 */
	@Override
	public void flush()
	{}
}
