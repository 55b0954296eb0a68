/*
 * Reads the DataLog's readable channel into a buffer, one chunk per call, recording the file
 * offset each chunk starts at. It reports end of stream or a failed read back to the log, so the
 * log's waiters can stop waiting for this reader.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Базовый класс для любого итератора по логу, представляет собой файл который может писаться в 1 поток и читаться в другом
 *
 */
public class DataLogReader<D extends DataLog<D>>
    implements Closeable
{
    protected final D dataLog;
    private final ReadableByteChannel readableByteChannel;
    protected long readBufferPosition;
    protected final ByteBuffer readBuffer;

    protected DataLogReader( D dataLog, ByteBuffer readBuffer )
    {
        super();
        this.dataLog = dataLog;
        this.readableByteChannel = dataLog.readableByteChannel;
        this.readBuffer = createBuffer( dataLog, readBuffer );
    }

    /**
     * Called from the constructor before subclass fields are set, so overrides must not depend on
     * them.
     */
    protected ByteBuffer createBuffer( D dataLog, ByteBuffer readBuffer )
    {
        return readBuffer;
    }

    protected int readBuffer( ByteBuffer byteBuffer )
        throws IOException
    {
        try
        {
            byteBuffer.clear();
            int result;
            // Recording the offset and advancing channelPosition in one monitor block keeps them
            // consistent across readers and writers; at 16384, a read of 8192 gives
            // readBufferPosition 16384 and channelPosition 24576.
            synchronized( dataLog )
            {
                this.readBufferPosition = dataLog.channelPosition;
                result = readableByteChannel.read( byteBuffer );
                dataLog.channelPosition += result;
            }
            byteBuffer.flip();
            if( result == -1 )
            {
                dataLog.readerReachEOS( this );
            }
            return result;
        }
        catch( IOException ex )
        {
            // A failed read also unregisters this reader before rethrowing, so awaitReadersFinish
            // does not wait on it.
            this.dataLog.readerReachEOS( this );
            throw ex;
        }
    }

    public void close()
        throws IOException
    {
        dataLog.readerClosed( this );
    }

    public D getDataLog()
    {
        return dataLog;
    }
}
