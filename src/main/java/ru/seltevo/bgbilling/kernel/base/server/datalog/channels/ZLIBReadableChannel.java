/*
 * Inflates zlib data from an underlying channel into caller buffers. Compressed bytes are gathered
 * in a private buffer until it is full or the source ends, then handed to the Inflater. read
 * drains the inflated output until the destination is full or the stream ends. The Sync subclass
 * serialises read on the instance monitor.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class ZLIBReadableChannel
    implements ReadableByteChannel
{
    public static class ZLIBReadableChannelSync
        extends ZLIBReadableChannel
    {
        public ZLIBReadableChannelSync( ReadableByteChannel readableChannel, ByteBuffer buffer )
        {
            super( readableChannel, buffer );
        }

        @Override
        public int read( ByteBuffer buffer )
            throws IOException
        {
            synchronized( this )
            {
                return super.read( buffer );
            }
        }
    }

    private static final Logger log = Logger.getLogger( ZLIBReadableChannel.class );

    protected final Inflater inflater;

    protected final ReadableByteChannel readableChannel;
    protected final ByteBuffer byteBuffer;
    protected final int arrayOffset;

    protected boolean reachEOF;

    protected long bytesRead;

    public ZLIBReadableChannel( ReadableByteChannel readableChannel, ByteBuffer buffer )
    {
        super();
        this.reachEOF = false;
        this.readableChannel = readableChannel;
        this.byteBuffer = buffer;
        this.inflater = new Inflater();
        this.arrayOffset = this.byteBuffer.arrayOffset();
        bytesRead = this.byteBuffer.position();
    }

    @Override
    public int read( ByteBuffer buffer )
        throws IOException
    {
        log.debug( "Zlib read..." );

        int written = 0;

        while( buffer.hasRemaining() )
        {
            int inflated = inflate( buffer );
            if( inflated == -1 )
            {
                throw new RuntimeException();
            }
            else if( inflated == 0 )
            {
                // When no output comes, end of source, a finished stream or a missing dictionary
                // ends the read: bytes already produced are returned, and -1 only if this call
                // produced none.
                if( reachEOF || inflater.finished() || inflater.needsDictionary() )
                {
                    if( written > 0 )
                    {
                        return written;
                    }
                    log.debug( "End of ZLIB stream" );
                    return -1;
                }
                // setInput replaces the inflater's input, so the buffer is refilled only once the
                // previous input has been consumed.
                if( inflater.needsInput() )
                {
                    int read = 0;
                    // Reads until the private buffer is full or the source ends, so each refill
                    // passes on as much compressed data as fits.
                    while( byteBuffer.hasRemaining() )
                    {
                        read = readableChannel.read( byteBuffer );
                        if( read < 0 )
                        {
                            break;
                        }
                    }
                    // End of file is flagged only when the source ended with nothing gathered; a
                    // partial chunk is still inflated first, and the next empty refill sets the
                    // flag.
                    if( read == -1 && byteBuffer.position() == 0 )
                    {
                        log.error( new StringBuilder().append( "Unexpected end of file (channel) " ).append(
                            readableChannel ).toString() );
                        reachEOF = true;
                    }
                    inflater.setInput( byteBuffer.array(), 0, byteBuffer.position() );
                    byteBuffer.clear();
                }
            }
            else
            {
                written += inflated;
            }
        }
        if( written > 0 )
        {
            return written;
        }
        // Reached only when the destination had no room on entry.
        return 0;
    }

    /**
     * Inflates into the destination's backing array at its position and advances the position by
     * the count. Format errors and null pointer failures surface as an IOException with the cause
     * attached.
     */
    private int inflate( ByteBuffer buffer )
        throws IOException
    {
        int written = 0;
        try
        {
            int position = buffer.position();
            written = inflater.inflate( buffer.array(), position, buffer.remaining() );

            if( buffer.remaining() == 0 )
            {
                throw new IOException();
            }
            if( written > 0 )
            {
                buffer.position( position + written );
            }
            return written;
        }
        catch( DataFormatException ex )
        {
            IOException x = new IOException();
            x.initCause( ex );
            throw x;
        }
        catch( NullPointerException ex )
        {
            IOException x = new IOException();
            x.initCause( ex );
            throw x;
        }
    }

    public void close()
        throws IOException
    {
    }

    public boolean isOpen()
    {
        return false;
    }
}
