/*
 * Appends timestamped records to a BGDataLog. In chunked mode records are packed into a buffer
 * that starts with a 16-byte chunk header. When the next record does not fit, flush fills in the
 * data length and chunk id, pads the rest with zeros, writes the whole chunk and starts the next
 * one; in distributed mode it also appends a 12-byte index entry to the main file. writeRecord
 * reports where each record landed as log id, chunk id and buffer offset.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BGDataLogWriter<D extends BGDataLog<D>> extends DataLogWriter<D>
{
    protected final int chunkSize;
    protected final boolean compressed;

    protected final int dataLogId;

    protected int currentChunkId = 0;
    private final boolean writeIndex;
    /**
     * Reused for every index entry: an int chunk id, then a long position, 12 bytes.
     */
    private final ByteBuffer indexBuffer = ByteBuffer.allocate(12);

    protected BGDataLogWriter(D dataLog) {
        super(dataLog, null);
        chunkSize = dataLog.chunkSize;
        compressed = dataLog.compressed;
        dataLogId = dataLog.id;
        // Index entries are written only when the log has a separate .data file, which then holds
        // the chunks while the index goes to the main channel.
        writeIndex = dataLog.dataChannel != null;

        // The first chunk starts right away, so the buffer begins with its header before any
        // record is added.
        if( chunkSize > 0 ) {
            nextChunk();
        }
    }

    /**
     *
     * @param dataLog хранилище данных
     * @param readBuffer не используется
     * @return новый буфер записи
     */
    @Override
    protected ByteBuffer createBuffer(D dataLog, ByteBuffer readBuffer) {
        if( dataLog.compressed ) {
            return ByteBuffer.allocate(dataLog.writeBufferSize);
        } else {
            return ByteBuffer.allocateDirect(dataLog.writeBufferSize);
        }
    }


    protected void nextChunk() {
        // Ids come from the log's shared sequence, so writers on one log never reuse an id.
        this.currentChunkId = dataLog.chunkIdSequence.incrementAndGet();
        writeChunkHeader();
    }

    /**
     * Reserves the 16 header bytes. Length and id are zero placeholders that flush overwrites at
     * offsets 0 and 4; only the chunk size at offset 12 is final here.
     */
    protected void writeChunkHeader() {
        // длина данных
        writeBuffer.putInt( 0 );
        // идентификатор чанка
        writeBuffer.putInt( 0 );
        // резерв
        writeBuffer.putInt( 0 );
        // размер чанка
        writeBuffer.putInt( chunkSize );
}

    protected int lastDataLength = 0;

    @Override
    public void flush() throws IOException {
        if( chunkSize > 0 ) {
            // The data length is whatever follows the header: position 316 gives 300.
            final int dataLength = writeBuffer.position()-16;
            writeBuffer.putInt(0, dataLength);
            writeBuffer.putInt(4, currentChunkId);

            lastDataLength = dataLength;

            // Padding with zeros up to capacity makes every chunk exactly writeBufferSize bytes,
            // so a reader can read chunk by chunk at a fixed size. For example, a 1016-byte buffer
            // holding 300 data bytes gets 700 zero bytes.
            final int chunkTailSize = writeBuffer.remaining();

            for( int remaining = chunkTailSize; remaining > 0; ) {
                final int delta = Math.min(nill.length, remaining);
                writeBuffer.put(nill, 0, delta);
                remaining -= delta;
            }

            writeBuffer(writeBuffer);

            if( writeIndex ) {
                final int indexDataId = currentChunkId;
                // The entry pairs the chunk id with the log's current channelPosition.
                final long indexStartPos = dataLog.channelPosition;

                indexBuffer.putInt(0, indexDataId);
                indexBuffer.putLong(4, indexStartPos);
                indexBuffer.rewind();
                // Written to the main file channel, not to the data channel that holds the chunk.
                dataLog.channel.write(indexBuffer);
            }
        } else {
            // Unchunked mode writes the buffer as it stands, with no header and no padding.
            writeBuffer(this.writeBuffer);
        }
    }

    /**
     * Запись события
     *
     * @param byteBuffer буффер события
     * @param time время события
     * @param offset массив для позиции записи: идентификатор хранилища, идентификатор чанка, смещение
     * @throws IOException при записи
     */
    public void writeRecord(ByteBuffer byteBuffer, long time, int[] offset) throws IOException {
        // Checks only the body length, not the 8 timestamp bytes, and only when assertions are
        // enabled.
        assert writeBuffer.capacity() >= byteBuffer.remaining();

        final int position;

        // A record needs 8 timestamp bytes plus its body. If that does not fit, the current chunk
        // is flushed and a new one started, so a record never spans two chunks.
        if (writeBuffer.remaining() >= byteBuffer.remaining() + 8) {
            position = writeBuffer.position();
            writeBuffer.putLong(time);
            writeBuffer.put(byteBuffer);
        } else {
            flush();
            if( chunkSize > 0 ) {
                nextChunk();
            }

            // In chunked mode the position here is 16, right after the new header.
            position = writeBuffer.position();
            writeBuffer.putLong(time);
            writeBuffer.put(byteBuffer);
        }

        // These three values are what BGDataLogReader.find needs to get back to this record.
        offset[0] = dataLogId;
        offset[1] = currentChunkId;
        offset[2] = position;
    }

    /**
     * Zero source for padding, copied in at most 512 bytes at a time.
     */
    private static final byte[] nill = new byte[512];

}
