/*
 * Writes a filled buffer to the DataLog's writable channel, notes the file offset the data lands
 * at and advances the log's shared channelPosition.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Базовый класс для любого писателя в лог, представляет собой файл который может писаться в 1 поток и читаться в другом
 *
 */
public class DataLogWriter<D extends DataLog<D>>
    implements Flushable
{
    protected final D dataLog;
    private final WritableByteChannel writableByteChannel;
    protected long writeBufferPosition;
    protected final ByteBuffer writeBuffer;

    protected DataLogWriter( D dataLog, ByteBuffer writeBuffer )
    {
        super();
        this.dataLog = dataLog;
        this.writableByteChannel = dataLog.writableByteChannel;
        this.writeBuffer = createBuffer( dataLog, writeBuffer );
    }

    protected ByteBuffer createBuffer( D dataLog, ByteBuffer readBuffer )
    {
        return readBuffer;
    }

    protected int writeBuffer( ByteBuffer byteBuffer )
        throws IOException
    {
        // The buffer arrives in fill mode: flip exposes what was put and clear readies it for
        // refilling. With 100 bytes put at channelPosition 0, writeBufferPosition becomes 0 and
        // channelPosition becomes 100.
        byteBuffer.flip();
        int result;
        synchronized( dataLog )
        {
            this.writeBufferPosition = dataLog.channelPosition;
            result = writableByteChannel.write( byteBuffer );
            dataLog.channelPosition += result;
        }
        byteBuffer.clear();
        return result;
    }

    public void flush()
        throws IOException
    {
    }
}
