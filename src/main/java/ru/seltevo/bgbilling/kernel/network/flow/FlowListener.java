/*
 * Receives flow datagrams on a UDP channel managed by DatagramChannelListener and passes them in
 * batches to the subclass's flush(). Each datagram is read into a shared direct buffer and wrapped
 * as a FlowPacket over a slice of it. init() must succeed before run() or startListener(), both of
 * which check inited. A batch is flushed once it holds at least MAX_PACKETS packets, or when a 10
 * ms select finds nothing and packets are waiting. A new list is created after each flush, so
 * flush() may keep the list it was given.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.logging.NestedContext;

public abstract class FlowListener extends DatagramChannelListener
{
    private static final Logger log = Logger.getLogger( FlowListener.class );

    /**
     * Количество пакетов, накапливаемых до вызова flush.
     */
    private static final int MAX_PACKETS = 100;

    /**
     * Установка размера буфера приема.
     */
    private final int socketRCVBUF;

    /**
     * Вложенный контекст, помещаемый в NestedContext при запуске потока-листенера.
     */
    private final String nestedContext;

    /**
     * @param nestedContext - вложенный контекст потока-листенера.
     */
    public FlowListener( String host, int port, int bufferSize, int socketRCVBUF, String nestedContext )
    {
        super( host, port, bufferSize, 0 );
        this.socketRCVBUF = socketRCVBUF;
        this.nestedContext = nestedContext;
    }

    /**
     * @param nestedContext - вложенный контекст потока-листенера.
     */
    public FlowListener( int port, int bufferSize, int socketRCVBUF, String nestedContext )
    {
        super(port, bufferSize);
        this.socketRCVBUF = socketRCVBUF;
        this.nestedContext = nestedContext;
    }

    @Override
    public void init()
    {
        try
        {
            // Sizes of 1024 or less leave the socket's receive buffer unchanged. The size is
            // applied before super.init() runs.
            if( socketRCVBUF > 1024 )
            {
                channel.socket().setReceiveBufferSize( socketRCVBUF );
            }

            super.init();

            channel.socket().setBroadcast( false );
        }
        catch( SocketException ex )
        {
            throw new RuntimeException( "Error init SocketListener on port=" + port, ex );
        }
    }

    @Override
    public void run()
    {
        // The context is pushed before the inited check, so it stays in place for the whole life
        // of this listener thread.
        if( nestedContext != null )
            NestedContext.push( nestedContext );

        if( !inited )
            throw new IllegalStateException( "ChannelListener not inited" );

        ArrayList<FlowPacket> packetList = new ArrayList<FlowPacket>( MAX_PACKETS );

        while( true )
        {
            try
            {
                // ждем пока появятся данные
                final int count = selector.select( 10 );

                if( count > 0 )
                {
                    final Set<SelectionKey> selectorKeys = selector.selectedKeys();
                    for( final Iterator<SelectionKey> iter = selectorKeys.iterator(); iter.hasNext(); )
                    {
                        final SelectionKey key = iter.next();
                        // Selected keys stay in the set until removed. Without this the same key
                        // would be handled again on the next round.
                        iter.remove();

                        final Channel c = key.channel();
                        if( key.isReadable() && ( c == channel ) )
                        {
                            // проверяем оставшийся буфер
                            if( directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize )
                            {
                                // When fewer than maxPacketSize bytes remain, a fresh buffer
                                // replaces the old one instead of rewinding it. Slices handed out
                                // earlier still refer to the old buffer, so their bytes are never
                                // overwritten.
                                directByteBuffer = ByteBuffer.allocateDirect( byteBufferCapacity );
                            }

                            // Marks where this datagram starts so the received bytes can be cut
                            // out. Example: at position 1000 a 300-byte datagram moves position to
                            // 1300. Then limit is set to 1300, the buffer is reset to 1000 and a
                            // 300-byte slice is taken. Finally position goes to 1300 and limit
                            // back to capacity for the next datagram.
                            directByteBuffer.mark();

                            final SocketAddress clientAddress = channel.receive( directByteBuffer );

                            // Null means no datagram was waiting, and position and limit are left
                            // as they were.
                            if( clientAddress != null )
                            {
                                // читаем пакет
                                directByteBuffer.limit( directByteBuffer.position() );
                                directByteBuffer.reset();

                                ByteBuffer packetBuffer = directByteBuffer.slice();

                                directByteBuffer.position( directByteBuffer.limit() );
                                directByteBuffer.limit( directByteBuffer.capacity() );

                                packetList.add( new FlowPacket( clientAddress, packetBuffer ) );
                            }
                        }
                    }

                    // The batch size is checked only after the selected keys are handled. The
                    // timestamp passed to flush is the flush time, not each packet's receive time.
                    if( packetList.size() >= MAX_PACKETS )
                    {
                        flush( System.currentTimeMillis(), packetList );
                        packetList = new ArrayList<FlowPacket>( MAX_PACKETS );
                    }
                }
                else
                {
                    // count == 0
                    if( packetList.size() > 0 )
                    {
                        // An idle select flushes whatever is pending, so small batches are not
                        // held back waiting to reach MAX_PACKETS.
                        flush( System.currentTimeMillis(), packetList );
                        packetList = new ArrayList<FlowPacket>( MAX_PACKETS );
                    }
                }
            }
            catch( final ClosedSelectorException ignor )
            {
                // Closing the selector is what ends this loop. Packets still in packetList at that
                // point are not flushed.
                log.info( getClass().getSimpleName() + " shutdown." );
                break;
            }
            catch( Exception ex )
            {
                // Other failures are logged and the loop keeps running with the current packet
                // list.
                log.error( ex.getMessage(), ex );
            }
            catch( Throwable ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @param timestamp - время записи
     * @param packetList  - список пакетов
     */
    public abstract void flush( long timestamp, List<FlowPacket> packetList );

    /**
     *  Start listener and return Thread
     */
    public Thread startListener()
    {
        if( !inited )
            throw new IllegalStateException( "ChannelListener not inited" );

        // The thread is named after the concrete subclass and is started before being returned.
        final Thread result = new Thread( this, getClass().getSimpleName() );
        result.start();
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        result.append( super.toString() ).append( ' ' ).append( '[' );
        toString( result );
        result.append( ']' );
        return result.toString();
    }

    protected void toString( final StringBuilder result )
    {
        // Numbers are grouped in threes with a space separator, so 212992 prints as 212 992.
        DecimalFormat df = new DecimalFormat( "###,###,###,###" );
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator( ' ' );
        df.setDecimalFormatSymbols( dfs );
        result.append( "recv_socket_buf_size: " );
        try
        {
            // If the socket's buffer size cannot be read, the error is logged and the value is
            // left out of the text.
            result.append( df.format( channel.socket().getReceiveBufferSize() ) );
        }
        catch( SocketException e )
        {
            log.error( e.getMessage(), e );
        }
        result.append( "; recv_buf_size: " ).append( df.format( byteBufferCapacity ) );
    }
}
