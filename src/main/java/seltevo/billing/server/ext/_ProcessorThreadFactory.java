/*
 * Callback that turns one datagram's sender and data slice into a task, or into null to skip it.
 */
package seltevo.billing.server.ext;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

interface _ProcessorThreadFactory {
    Runnable createProcessingRunnable( SocketAddress clientAddress, ByteBuffer data );
}
