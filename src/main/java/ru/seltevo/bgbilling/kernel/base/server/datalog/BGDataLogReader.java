/*
 * Reads a data log back in the layout that BGDataLog and BGDataLogWriter produce, taking chunkSize
 * from the log when constructed. In chunked mode each buffer refill parses the 16-byte chunk
 * header, remembers the chunk id and limits the buffer to the chunk's payload. readNext refills
 * only when the current buffer is used up, and find walks forward through chunks with it until the
 * wanted id appears.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class BGDataLogReader<D extends BGDataLog<D>> extends DataLogReader<D>{
    private static final Logger log = Logger.getLogger(BGDataLogReader.class);

    /**
     * 0 when the log is unchunked. It is copied once, so the reader must be created after
     * asReaderImpl.
     */
    protected final int chunkSize;
    /**
     * The id from the header of the chunk currently held in readBuffer.
     */
    protected int currentChunkId;

    protected BGDataLogReader(D dataLog) {
        super(dataLog, null);
        chunkSize = dataLog.chunkSize;
    }

    @Override
    protected ByteBuffer createBuffer(D dataLog, ByteBuffer readBuffer) {
        // Compressed logs get a heap buffer and plain logs a direct one, both readBufferSize bytes
        // long.
        if( dataLog.compressed ) {
            return ByteBuffer.allocate(dataLog.readBufferSize);
        } else {
            log.info("Create direct buffer with size=" + dataLog.readBufferSize);
            return ByteBuffer.allocateDirect(dataLog.readBufferSize);
        }
    }

    @Override
    protected int readBuffer(ByteBuffer byteBuffer) throws IOException {
        if( chunkSize == 0 ) {
            log.debug("Read buffer...");
            return super.readBuffer(byteBuffer);
        } else {
            log.debug("Read buffer (chunked)...");

            final int len = super.readBuffer(byteBuffer);

            if( len > 0 ) {

                // Header order is data length, chunk id, then two skipped ints, which leaves the
                // position at 16, where records start.
                int size = byteBuffer.getInt();
                this.currentChunkId = byteBuffer.getInt();
                // reserved:
                byteBuffer.getInt();
                byteBuffer.getInt();

                // A short read shrinks the size to what actually arrived: len 500 with size 1000
                // gives 484 payload bytes.
                if( len < size+16 ) {
                    log.error("Size of chunk less than expected: "+(len-16)+" ("+size+")");
                    size = len-16;
                }

                // Limiting the buffer to the data length hides the zero padding that fills the
                // rest of each chunk.
                byteBuffer.limit(byteBuffer.position() + size);
            }

            return len;
        }
    }

    protected boolean readNext() {
        // Если есть непрочитанный фрагмент пакета, возвращаем его
        if( readBuffer.remaining() == 0 ) {
            try {
                final int remaining = readBuffer(readBuffer);

                // -1 means end of stream and returns false. A 0-byte read is thrown, caught below
                // and logged, and also returns false.
                if( remaining != -1 ) {
                    if( remaining == 0 ) {
                        throw new RuntimeException(String.valueOf(readBuffer.remaining()));
                    }

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                log.error(e.getMessage()+" "+this.toString(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Поиск записи.
     *
     * @param chunkId идентификатор чанка
     * @param offset смещение
     * @return {@code false}, если соответствующий чанк не найден, иначе {@code true}
     */
    public boolean find(int chunkId, int offset) {
        while( readNext() ) {
            if( currentChunkId == chunkId ) {
                // The offset counts from the chunk start, including its 16-byte header, as
                // writeRecord reports it in offsets[2]; a chunk's first record is at 16.
                readBuffer.position(offset);
                return true;
            }
            // Skipping to the limit empties the buffer, so readNext loads the following chunk; the
            // search never goes back.
            readBuffer.position(readBuffer.limit());
        }
        return false;
    }

    @Override
    public String toString() {
        synchronized (dataLog) {
            return getClass().getSimpleName()+" [file: "+ dataLog.file.getAbsolutePath() + "; chunkSize="+chunkSize+"]";
        }
    }

    /**
     * Перемещение курсора чтения в конец хранилища.
     */
    public void moveToEnd()
    {
        dataLog.readerReachEOS(this);
    }
}
