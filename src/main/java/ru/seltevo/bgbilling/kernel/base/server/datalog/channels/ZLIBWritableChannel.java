/*
 * Deflates everything written to it and passes the compressed bytes to an underlying channel
 * through a private array-backed buffer. write feeds the Deflater and drains its output chunk by
 * chunk; close finishes the stream and drains what is left. The Sync subclass serialises write on
 * the instance monitor.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class ZLIBWritableChannel
    implements WritableByteChannel
{
    public static class ZLIBWritableChannelSync
        extends ZLIBWritableChannel
    {
        public ZLIBWritableChannelSync( WritableByteChannel writableByteChannel, ByteBuffer buffer, int level,
                        int strategy )
        {
            super( writableByteChannel, buffer, level, strategy );
        }

        @Override
        public int write( ByteBuffer src )
            throws IOException
        {
            synchronized( this )
            {
                return super.write( src );
            }
        }
    }

    private static final Logger log = Logger.getLogger( ZLIBWritableChannel.class );

    protected final Deflater deflater;

    protected final WritableByteChannel writableByteChannel;
    protected final ByteBuffer byteBuffer;
    protected final int bufferLength;

    public ZLIBWritableChannel( WritableByteChannel writableByteChannel, ByteBuffer buffer, int level, int strategy )
    {
        super();
        // deflate writes into byteBuffer.array(), so a buffer without one is refused at
        // construction.
        if( !buffer.hasArray() )
        {
            throw new IllegalArgumentException();
        }
        this.writableByteChannel = writableByteChannel;
        this.byteBuffer = buffer;
        this.deflater = new Deflater( level );
        this.deflater.setStrategy( strategy );
        this.bufferLength = this.byteBuffer.capacity();
        log.debug( new StringBuilder().append( "ZLIBWritableChannel bufferLength=" ).append( bufferLength ).toString() );
    }

    @Override
    public int write( ByteBuffer src )
        throws IOException
    {
        assert src.hasArray();

        int limit = src.remaining();
        // Deflates repeatedly until the deflater has taken all input of this write.
        deflater.setInput( src.array(), src.arrayOffset() + src.position(), limit );
        while( !deflater.needsInput() )
        {
            deflate();
        }
        // All of src is reported consumed, though compressed output may stay inside the deflater
        // until later writes or close.
        src.position( src.position() + limit );

        return limit;
    }

    protected int deflate()
        throws IOException
    {
        // Compresses into the buffer up to its limit; produced bytes are framed as position 0 to
        // len and written in one call, and clear then restores the full capacity.
        int len = deflater.deflate( byteBuffer.array(), 0, byteBuffer.limit() );
        if( len > 0 )
        {
            byteBuffer.position( 0 );
            byteBuffer.limit( len );
            writableByteChannel.write( byteBuffer );
            byteBuffer.clear();
        }
        if( log.isDebugEnabled() )
        {
            log.debug( new StringBuilder().append( "Deflating... " ).append( byteBuffer.limit() ).append( " " ).append(
                len ).toString() );
        }
        return len;
    }

    public void close()
        throws IOException
    {
        log.debug( "Close ZLIBWritableChannel..." );
        if( !deflater.finished() )
        {
            // finish makes the deflater emit its remaining output and the stream trailer, which
            // the loop deflates and writes until the deflater is finished.
            deflater.finish();
            while( !deflater.finished() )
            {
                int len = deflate();
                byteBuffer.position( 0 );
                byteBuffer.limit( len );
            }
            return;
        }
    }

    public boolean isOpen()
    {
        return writableByteChannel.isOpen();
    }
}
