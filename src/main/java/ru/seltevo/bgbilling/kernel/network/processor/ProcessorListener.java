/*
 * Links a listener to its requests: it turns each received packet into a request and sends replies
 * back to clients.
 */
package ru.seltevo.bgbilling.kernel.network.processor;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;

public interface ProcessorListener extends ThreadContextFactory<ThreadContext>
{
    /**
     * waitThreadCount is the load level 0–3 that DatagramListener.onPacket computes from its queue
     * size.
     */
    ProcessorRequest<?> newRequest( SocketAddress clientAddress, long millis, ByteBuffer data, int waitThreadCount );

	void send( SocketAddress clientAddress, ByteBuffer data )
		throws IOException;
}
