/*
 * Worker task carrying one received datagram, its sender address and its receive time. Replies are
 * routed back through the listener that created it.
 */
package ru.seltevo.bgbilling.kernel.network.processor;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

public abstract class ProcessorRequest<C extends ThreadContext>
	extends WorkerTask<C>
	implements Runnable
{
	private static final Logger logger = Logger.getLogger( ProcessorRequest.class );

	/**
	 * Every send goes through this listener, so a request needs no channel of its own.
	 */
	private final ProcessorListener listener;

	public final SocketAddress clientAddress;
	public final ByteBuffer data;

	/**
	 * Public and non-final, so processing code may replace the receive time set by the
	 * constructor.
	 */
	public long millis;

	public long connectionId;

	public ProcessorRequest( ProcessorListener listener, SocketAddress clientAddress, long millis, ByteBuffer data)
	{
		this.listener = listener;
		this.clientAddress = clientAddress;
		this.millis = millis;
		this.data = data;
	}

	public void send( SocketAddress clientAddress, ByteBuffer data )
		throws IOException
	{
		// Checking the level first avoids building the message string when debug logging is off.
		if( logger.isDebugEnabled() )
		{
			logger.debug( "Sending to " + clientAddress );
		}
		listener.send( clientAddress, data );
	}
}
