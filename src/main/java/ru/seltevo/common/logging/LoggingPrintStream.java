/*
 * Collects written bytes until a newline, then logs the collected line through the category at a
 * fixed level. Carriage returns are dropped, and a trailing partial line waits in the buffer. A
 * per-thread flag is set while the category logs. Any output made during that call, such as an
 * appender writing to System.out, goes straight to the original stream, so that logging call does
 * not feed back into itself.
 */
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * PrintStream that sends each line to a log4j category. Output written while that category is
 * itself logging (an appender writing to this stream) goes to the original stream.
 */
public class LoggingPrintStream
	extends PrintStream
{
	private final PrintStream original;
	private final Category category;
	private final Level level;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream( 256 );

	/**
	 * Static, so it is shared by the stdout and stderr instances: while either one logs on a
	 * thread, writes to both pass straight through.
	 */
	private static final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();

	protected LoggingPrintStream( PrintStream original, Category category, Level level )
	{
		super( original, true );
		this.original = original;
		this.category = category;
		this.level = level;
	}

	/**
	 * Replaces System.out (logger "stdout", INFO) and System.err (logger "stderr", ERROR); once
	 * only.
	 */
	public static synchronized void assignToOutput()
	{
		if( !( System.out instanceof LoggingPrintStream ) )
		{
			System.setOut( new LoggingPrintStream( System.out, Logger.getLogger( "stdout" ), Level.INFO ) );
		}
		if( !( System.err instanceof LoggingPrintStream ) )
		{
			System.setErr( new LoggingPrintStream( System.err, Logger.getLogger( "stderr" ), Level.ERROR ) );
		}
	}

	@Override
	public void write( int b )
	{
		write( new byte[] { (byte)b }, 0, 1 );
	}

	@Override
	public void write( byte[] buf, int off, int len )
	{
		// Checked before taking the buffer lock, so output from inside a log call never touches
		// the line being logged.
		if( logging.get() != null )
		{
			original.write( buf, off, len );
			return;
		}
		synchronized( buffer )
		{
			for( int i = off, end = off + len; i < end; i++ )
			{
				byte b = buf[i];
				if( b == '\n' )
				{
					flushLine();
				}
				else if( b != '\r' )
				{
					buffer.write( b );
				}
			}
		}
	}

	private void flushLine()
	{
		// The whole line is decoded at once with the platform charset, so a multi-byte character
		// split across two writes still comes out whole.
		String line = new String( buffer.toByteArray(), Charset.defaultCharset() );
		buffer.reset();
		logging.set( Boolean.TRUE );
		try
		{
			category.log( level, line );
		}
		finally
		{
			logging.remove();
		}
	}

	@Override
	public void flush()
	{
		// Outside a log call, flush does nothing, so a partial line stays buffered until its
		// newline arrives.
		if( logging.get() != null )
		{
			original.flush();
		}
	}
}
