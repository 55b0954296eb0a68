package ru.seltevo.common.io;

import java.io.PrintStream;

/**
 * PrintStream that writes to the original stream, except in threads that started a capture:
 * their output goes to the capture stream until stopCapture().
 */
public class ThreadedPrintStream
	extends PrintStream
{
	private final PrintStream original;

	/**
	 * Inheritable, so threads started during a capture write to the same capture stream.
	 */
	private final InheritableThreadLocal<PrintStream> capture = new InheritableThreadLocal<PrintStream>();

	public ThreadedPrintStream( PrintStream original )
	{
		super( original, true );
		this.original = original;
	}

	/**
	 * Output of the current thread (and threads it starts) goes to the stream; null means the
	 * original.
	 */
	public void startCapture( PrintStream stream )
	{
		capture.set( stream );
	}

	public void stopCapture()
	{
		// Affects only this thread; child threads keep the stream they inherited.
		capture.remove();
	}

	private PrintStream target()
	{
		PrintStream result = capture.get();
		return result != null ? result : original;
	}

	@Override
	public void write( int b )
	{
		target().write( b );
	}

	@Override
	public void write( byte[] buf, int off, int len )
	{
		target().write( buf, off, len );
	}

	@Override
	public void flush()
	{
		target().flush();
	}

	@Override
	public void close()
	{
		// Never closes the original or the capture stream; only flushes this thread's capture.
		PrintStream stream = capture.get();
		if( stream != null )
		{
			stream.flush();
		}
	}

	@Override
	public boolean checkError()
	{
		return target().checkError();
	}
}
