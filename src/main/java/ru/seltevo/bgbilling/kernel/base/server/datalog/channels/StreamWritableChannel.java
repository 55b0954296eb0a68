/*
 * Adapts an OutputStream to a WritableByteChannel by handing the bytes of each buffer's backing
 * array straight to the stream.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class StreamWritableChannel
    implements WritableByteChannel
{
    private final OutputStream outputStream;
    protected final WritableByteChannel writableByteChannel;

    public StreamWritableChannel( WritableByteChannel writableByteChannel, OutputStream outputStream )
    {
        super();
        this.writableByteChannel = writableByteChannel;
        this.outputStream = outputStream;
    }

    @Override
    public int write( ByteBuffer src )
        throws IOException
    {
        // Only array-backed buffers work; adding arrayOffset maps sliced buffers to the right
        // bytes.
        assert src.hasArray();

        int limit = src.remaining();

        // The source buffer's position is advanced past all remaining bytes, which are
        // reported written.
        outputStream.write( src.array(), src.arrayOffset() + src.position(), limit );
        src.position( src.position() + limit );

        return limit;
    }

    @Override
    public void close()
        throws IOException
    {
        // Flushing first pushes out bytes still buffered in the stream; isOpen, however, reports
        // the wrapped channel's state.
        outputStream.flush();
        outputStream.close();
    }

    @Override
    public boolean isOpen()
    {
        return writableByteChannel.isOpen();
    }
}
