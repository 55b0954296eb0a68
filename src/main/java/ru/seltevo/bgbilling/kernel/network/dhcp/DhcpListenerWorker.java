/*
 * Handles one received DHCP datagram as a pooled request. runImpl parses the buffer into a
 * DhcpPacket and passes it, with the sender's address, to the module's DhcpProcessor. The
 * processor may store the device it matched here and replies through send, which serializes the
 * response packet into a new buffer and hands it to the inherited buffer send.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.processor.ProcessorListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Обработка одной DHCP датаграммы в пуле: разбор пакета и передача процессору модуля.
 *
 * @param <D> тип устройства (агента), с которым связан запрос
 */
public class DhcpListenerWorker<D extends Idable>
    extends ProcessorRequest<ThreadContext>
{
    private static final Logger logger = Logger.getLogger( DhcpListenerWorker.class );

    private final DhcpProcessor<D> processor;

    /**
     * Устройство, определенное процессором для запроса (или null).
     */
    private D agentDevice;

    public DhcpListenerWorker( ProcessorListener listener, DhcpProcessor<D> processor, SocketAddress clientAddress, long millis, ByteBuffer data )
    {
        super( listener, clientAddress, millis, data );
        this.processor = processor;
    }

    @Override
    protected void runImpl()
        throws Exception
    {
        final DhcpPacket packet = new DhcpPacket( data );

        // The packet's text form is built only when debug logging is on, so normal requests skip
        // that string work.
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Request from " + clientAddress + ":\n" + packet );
        }

        // The worker passes itself, so the processor can reply through send and record the device
        // with setAgentDevice.
        processor.processRequest( this, clientAddress, packet );
    }

    /**
     * Отправка ответа.
     */
    public void send( SocketAddress address, DhcpPacket response )
        throws IOException
    {
        ByteBuffer bb = ByteBuffer.allocate( 1500 );
        response.serialize( bb );
        // flip sets the limit to the serialized length and the position to 0, so only the written
        // bytes go out.
        bb.flip();
        send( address, bb );
    }

    public D getAgentDevice()
    {
        return agentDevice;
    }

    /**
     * Stays null until the processor sets it while handling the request.
     */
    public void setAgentDevice( D agentDevice )
    {
        this.agentDevice = agentDevice;
    }
}
