/*
 * Adapts an InputStream to a ReadableByteChannel, filling the destination's backing array from
 * index 0 up to its capacity on each call and remembering end of stream.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class StreamReadableChannel
    implements ReadableByteChannel
{
    private final InputStream inputStream;
    protected final ReadableByteChannel readableByteChannel;

    protected boolean reachEOF;

    public StreamReadableChannel( ReadableByteChannel readableByteChannel, InputStream inputStream )
    {
        super();
        this.reachEOF = false;
        this.readableByteChannel = readableByteChannel;
        this.inputStream = inputStream;
    }

    @Override
    public int read( ByteBuffer dst )
        throws IOException
    {
        assert dst.hasArray();

        int num = 0;

        synchronized( this )
        {
            // Fills the whole capacity whatever the buffer's position, so callers clear it first;
            // the loop blocks until the array is full or the stream ends.
            int limit = dst.capacity();

            if( reachEOF )
            {
                return -1;
            }
            int n;
            while( limit > num )
            {
                n = inputStream.read( dst.array(), num, dst.capacity() - num );
                // A partial last chunk is returned first: 100 bytes followed by EOF return 100,
                // and the next call returns -1 without touching the stream.
                if( n == -1 ) // EOF
                {
                    reachEOF = true;
                    if( num > 0 )
                    {
                        dst.position( num );
                        return num;
                    }
                    return -1;
                }
                num += n;
            }
            dst.position( num );
            return num;
        }
    }

    /**
     * close and isOpen act on the wrapped channel, not on the stream.
     */
    @Override
    public void close()
        throws IOException
    {
        readableByteChannel.close();
    }

    @Override
    public boolean isOpen()
    {
        return readableByteChannel.isOpen();
    }
}
