/*
 * Opens a data log file for reading or writing by parsing or building its 16-byte prefix and its
 * TLV parameter header. It then decides how record data flows: through fixed-size chunks or one
 * plain buffer, through zlib, gzip, XZ or no compression, and into the same file or a sibling
 * .data file. Each nested parameter class serializes one TLV entry, and readTLV maps the ids back
 * to them. The header is memory-mapped so that the Finished flag can be patched in place on close.
 * asWriterImpl or asReaderImpl must run before a BGDataLogWriter or BGDataLogReader is built,
 * since those copy chunkSize, compressed and dataChannel from here.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.StreamReadableChannel;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.StreamWritableChannel;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.XZInputStream;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.XZOutputStream;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.ZLIBReadableChannel;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.ZLIBWritableChannel;

/**
 * Хранилище данных.
 * <p>Формат файла:</p>
 * <ol>
 *     <li>Заголовок
 *     <ol>
 *         <li>{@code int} магическое значение файла</li>
 *         <li>{@code int} версия формата</li>
 *         <li>{@code int} тип хранилища</li>
 *         <li>{@code int} длина заголовка (не включая предшествующие {@value #PREFIX_LENGTH} байт)</li>
 *         <li> Завершающий список переменной длинны из параметров
 *              <ul>
 *                  <li>{@code int} id</li>
 *                  <li>{@code int} длина следующего за ним хвоста</li>
 *              </ul>
 *         </li>
 *     </ol>
 *     </li>
 *     <li>Данные. При разбиении на чанки каждый чанк начинается с 16-байтного заголовка
 *         (длина данных, идентификатор чанка, резерв, размер чанка).
 *         Каждая запись включает поля
 *         <ul>
 *             <li>{@code long} timeStamp</li>
 *             <li>{@code byte[]} тело записи</li>
 *         </ul>
 *     </li>
 * </ol>
 *
 * <p>Предусмотрен режим распределения данных по двум файлам: заголовочный <b>(.bgdl)</b>
 * и файл данных <b>(.data)</b> рядом с ним.</p>
 */
public class BGDataLog<D extends BGDataLog<D>> extends DataLog<D>
{
    /** Параментр TLV типа BUFFER. Содержит информацтю о размере чанка */
    public static class Buffer extends DataLog.Parameter<Buffer> {
        public Buffer() {
            super(BUFFER_ID, "buffer", Buffer.class);
        }

        /**
         * NONE means records pass through one plain buffer of size bytes. CHUNKED means fixed-size
         * chunks, each with a 16-byte header. The data log compares these through an instance, as
         * buffer.NONE.
         */
        public final int NONE = 0;
        public final int CHUNKED = 1;

        /**
         * Тип используемого хранилища
         * @see #NONE
         * @see #CHUNKED
         */
        public int type = NONE;

        /** Размер чанка (при типе NONE - размер буфера). */
        public int size = 0;

        @Override
        protected void write(Buffer parameter, ByteBuffer writeBuffer) {
            // A negative type suppresses the entry. Otherwise the TLV is the id, length 5, one
            // byte of type and a four-byte size, 13 bytes in all (4+4+1+4).
            if( parameter.type >= 0 ) {
                writeBuffer.putInt(parameter.id);
                writeBuffer.putInt(5); //length
                writeBuffer.put((byte)parameter.type);
                writeBuffer.putInt(parameter.size);
            }
        }

        @Override
        protected Buffer read(Buffer parameter, ByteBuffer readBuffer, int length) {
            // The length argument is not consulted: exactly five bytes are consumed, the type read
            // back as an unsigned byte in 0..255 and the size as a signed int.
            parameter.type = readBuffer.get() & 0xFF;
            parameter.size = readBuffer.getInt();
            return parameter;
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder(50);

            result.append("type=");
            switch (type) {
                case NONE:
                    result.append("none");
                    break;
                case CHUNKED:
                    result.append("chunked");
                    break;
                default:
                    result.append(type);
            }

            result.append(", size=").append(size);

            return result.toString();
        }
    }
    public static class Compression extends DataLog.Parameter<Compression> {
        /**
         * These codes are stored as one byte in the header and are switched on in asReaderImpl and
         * asWriterImpl; any other value leaves data uncompressed.
         */
        public static final int NONE = 0;
        public static final int ZLIB = 1;
        public static final int GZIP = 2;
        public static final int XZ = 3;

        public Compression() {
            super(COMPRESSION_ID, "compression", Compression.class);
        }

        public int type = NONE;
        public int level = 0;
        public int strategy = 0;

        @Override
        protected void write(Compression parameter, ByteBuffer writeBuffer) {
            // Written as the id, length 3, then type, level and strategy as single bytes, so each
            // value keeps only its low eight bits; a negative type writes nothing.
            if( parameter.type >= 0 ) {
                writeBuffer.putInt(parameter.id);
                writeBuffer.putInt(3); //length
                writeBuffer.put((byte)parameter.type);
                writeBuffer.put((byte)parameter.level);
                writeBuffer.put((byte)parameter.strategy);
            }
        }

        @Override
        protected Compression read(Compression parameter, ByteBuffer readBuffer, int length) {
            // Each byte is masked with 0xFF, so values come back in 0..255 rather than as signed
            // bytes.
            parameter.type = readBuffer.get() & 0xFF;
            parameter.level = readBuffer.get() & 0xFF;
            parameter.strategy = readBuffer.get() & 0xFF;
            return parameter;
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder(50);

            result.append("type=");
            switch (type) {
                case NONE:
                    result.append("none");
                    break;
                case ZLIB:
                    result.append("zlib");
                    break;
                case GZIP:
                    result.append("gzip");
                    break;
                default:
                    result.append(type);
            }

            result.append(", level=").append(level);
            result.append(", strategy=").append(strategy);

            return result.toString();
        }
    }

    public static class Distributed extends DataLog.Parameter<Distributed> {
        public Distributed() {
            super(DISTRIBUTED_ID, "distributed", Distributed.class);
        }

        /**
         * When this parameter is present with a positive value, the reader and writer put record
         * data in the sibling .data file.
         */
        public byte value = 1;

        @Override
        protected void write(Distributed parameter, ByteBuffer writeBuffer) {
            // A one-byte TLV: the id, length 1, then the value.
            writeBuffer.putInt(id);
            writeBuffer.putInt(1); //length
            writeBuffer.put(parameter.value);
        }

        @Override
        protected Distributed read(Distributed parameter, ByteBuffer readBuffer, int length) {
            parameter.value = readBuffer.get();
            return parameter;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public static class Finished extends DataLog.Parameter<Finished> {
        /**
         * The data log passed here lets set() patch the mapped header. Instances made with null,
         * such as the FINISHED key and those parsed by readTLV, only keep the value in memory.
         */
        public Finished(BGDataLog<?> dataLog) {
            super(FINISHED_ID, "finished", Finished.class);
            this.dataLog = dataLog;
        }

        private byte value;
        /**
         * Absolute offset of the value byte inside the header, captured by write(). writeHeader
         * fills its buffer from offset 0 and maps the file from offset 0, so this index is valid
         * in headerByteBuffer.
         */
        private int pos = 0;
        private BGDataLog<?> dataLog;

        @Override
        protected void write(Finished parameter, ByteBuffer writeBuffer) {
            writeBuffer.putInt(id);
            writeBuffer.putInt(1); //length
            // The position is recorded before the byte is put, so set() can later overwrite
            // exactly that byte.
            parameter.pos = writeBuffer.position();
            writeBuffer.put(parameter.value);
        }

        @Override
        protected Finished read(Finished parameter, ByteBuffer readBuffer, int length) {
            parameter.value = readBuffer.get();
            return parameter;
        }

        public void set(byte value) {
            this.value = value;
            if( dataLog != null ) {
                // Writes straight into the memory-mapped header, so the flag reaches the file
                // without rewriting the header; close() forces the mapping afterwards.
                dataLog.headerByteBuffer.put(pos, value);
            }
        }

        public byte get() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public static class Streaming extends DataLog.Parameter<Streaming> {
        public Streaming() {
            super(STREAMING_ID, "streaming", Streaming.class);
        }

        public byte value = 1;

        @Override
        protected void write(Streaming parameter, ByteBuffer writeBuffer) {
            writeBuffer.putInt(id);
            writeBuffer.putInt(1); //length
            writeBuffer.put(parameter.value);
        }

        @Override
        protected Streaming read(Streaming parameter, ByteBuffer readBuffer, int length) {
            parameter.value = readBuffer.get();
            return parameter;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private static final Logger log = Logger.getLogger(BGDataLog.class);

    /** Магическое значение файла: UTF-8 "BGDL". */
    public static final int MAGIC = Charset.forName("UTF-8").encode("BGDL").getInt();

    /** Версия формата */
    public static final int VERSION = 4;

    /** Префикс */
    protected static final int PREFIX_LENGTH = 16;

    /**
     * TLV ids 3 to 7 identify the header parameters, and readTLV switches on these same values.
     */
    private static final int FINISHED_ID = 3;

    /** Признак завершённости хранилища */
    public static final Finished FINISHED = new Finished(null);

    private static final int BUFFER_ID = 4;

    /** Идентификатор типа хранилища */
    public static final Buffer BUFFER = new Buffer();

    private static final int COMPRESSION_ID = 5;

    /** Идентификатор компрессии данных */
    public static final Compression COMPRESSION = new Compression();

    private static final int DISTRIBUTED_ID = 6;

    /** Идентификатор распределения данных по двум файлам */
    public static final Distributed DISTRIBUTED = new Distributed();

    private static final int STREAMING_ID = 7;

    /** Идентификатор потокового вывода */
    public static final Streaming STREAMING = new Streaming();

    /**
     * The log itself neither reads nor writes this map; it only hands it out through
     * getAttributeMap.
     */
    protected final ConcurrentMap<Object, Object> attributeMap = new ConcurrentHashMap<>(8);

    /**
     * Для доступа к любым произвольным данным
     *
     * @return хранилище данных
     */
    public ConcurrentMap<Object, Object> getAttributeMap()
    {
        return attributeMap;
    }

    /** Версия*/
    protected int version;

    /** Тип хранилища */
    protected final int dataLogType;

    /**
     * 0 means unchunked; otherwise the number of payload bytes per chunk. Readers and writers copy
     * it when they are constructed.
     */
    protected int chunkSize;

    /**
     * Set by asReaderImpl or asWriterImpl whenever a compression type is selected. Readers and
     * writers then allocate heap buffers instead of direct ones.
     */
    protected boolean compressed;

    /**
     * Copied into every writer and returned as offsets[0] by writeRecord, so each record position
     * names its log.
     */
    protected final int id;

    /**
     * Non-null only in distributed mode, where it holds the .data file; closeImpl closes it.
     */
    protected RandomAccessFile dataRaf;

    protected FileChannel dataChannel;

    /**
     * Shared by all writers of this log. Because incrementAndGet is used, the first chunk gets id
     * 1 and no two chunks of one log share an id.
     */
    protected final AtomicInteger chunkIdSequence = new AtomicInteger(0);

    public int getId() {
        return id;
    }

    /**
     * Installs defaults before any header is read or written: compression NONE at level 0, and a
     * Finished bound to this log so that close() can flag completion through the mapped header.
     * When an existing file is read, readTLV replaces both with the values stored in the file.
     */
    public BGDataLog(int id, File file, RandomAccessFile raf, FileChannel channel, int dataLogType) {
        super(file, raf, channel);
        this.id = id;
        log.debug("DataLog file [" + getFile() + "] was opened");
        this.dataLogType = dataLogType;
        final Compression compression = new Compression();
        compression.type = Compression.NONE;
        compression.level = 0;
        setParameter(COMPRESSION, compression);
        setParameter(FINISHED, new Finished(this));
    }

    @Override
    protected void asReaderImpl() throws IOException {
        // readHeader also moves the channel just past the header, where the data begins.
        readHeader();

        final Buffer buffer = getParameter(BUFFER);

        // In plain mode the chunk size is forced to 0, so the reader skips chunk header parsing.
        if( buffer.type == buffer.NONE ) {
            chunkSize = 0;
        } else {
            if( chunkSize < 0 || chunkSize > Integer.MAX_VALUE ) {
                throw new IOException("Bad chunk size: " + chunkSize);
            }
            chunkSize = buffer.size;
        }

        log.debug("Chunk size="+chunkSize);

        if( chunkSize > 0 ) {
            // Each chunk on disk is 16 header bytes plus chunkSize payload bytes. For example,
            // chunkSize 4096 gives a 4112-byte read buffer, matching the writer's writeBufferSize.
            readBufferSize = chunkSize+4+8+4;
        } else {
            readBufferSize = buffer.size;
        }

        log.debug("Read buffer size="+readBufferSize);

        // Data is read from the main file unless distributed mode switches to the .data channel
        // below.
        FileChannel channel = this.channel;

        final Distributed distributed = getParameter(DISTRIBUTED);

        if( distributed != null
                && distributed.value > 0 )
        {
            // The data file sits next to the header file, with a trailing .bgdl replaced: log.bgdl
            // becomes log.data. The \z anchor matches only at the end of the name.
            final File dataFile = new File(file.getParentFile(), file.getName().replaceFirst("\\.bgdl\\z", ".data") );
            dataRaf = new RandomAccessFile(dataFile, "r");

            dataChannel = dataRaf.getChannel();
            channel = dataChannel;
        }

        final Compression compression = getParameter(COMPRESSION);
        // The decoding wrapper must match the encoding chosen by asWriterImpl. zlib gets a
        // readBufferSize input buffer and gzip uses readBufferSize as its stream buffer, while any
        // other type reads raw bytes.
        if( compression.type == Compression.ZLIB) {
            compressed = true;
            readableByteChannel = new ZLIBReadableChannel(channel, ByteBuffer.allocate(readBufferSize) );
        } else if( compression.type == Compression.GZIP) {
            compressed = true;
            readableByteChannel = new StreamReadableChannel(
                    channel,
                    new GZIPInputStream(Channels.newInputStream(channel), readBufferSize)
            );
        } else if( compression.type == Compression.XZ) {
            compressed = true;
            readableByteChannel = new StreamReadableChannel(
                    channel,
                    new XZInputStream(Channels.newInputStream(channel))
            );
        } else {
            compressed = false;
            readableByteChannel = channel;
        }
        // Records the starting offset of the channel actually used for data, which is the .data
        // file in distributed mode.
        channelPosition = channel.position();
        log.debug("Compressed=" + compressed);
    }

    @Override
    protected void readHeader() throws IOException {
        // Only the fixed 16-byte prefix is read first, because its last int says how much more
        // header there is to map.
        final ByteBuffer readBuffer = ByteBuffer.wrap(new byte[PREFIX_LENGTH]);

        channel.read(readBuffer);
        readBuffer.flip();
        // The first int must equal MAGIC, or the file is rejected before anything else is parsed.
        int m = readBuffer.getInt();
        if( MAGIC != m ) {
            throw new IOException("Bad header magic");
        }

        // The version is stored but is not compared with VERSION here.
        version = readBuffer.getInt();
        // тип хранилища
        readBuffer.getInt();

        int headerLength = readBuffer.getInt();
        log.debug("Header length="+headerLength);
        // Maps the prefix plus the parameters read-only. For example, a 30-byte parameter list
        // maps bytes 0..45, so the buffer's limit marks where TLV parsing stops.
        headerByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, PREFIX_LENGTH+headerLength);
        // Moving the channel past the header makes the next data read start at the first record
        // byte.
        channel.position(PREFIX_LENGTH+headerLength);
        headerByteBuffer.position(PREFIX_LENGTH);
        readHeaderTLV(headerByteBuffer);
    }

    protected void readHeaderTLV(ByteBuffer readBuffer) throws IOException {
        // Each entry is an int id and an int length followed by its value. The loop runs until the
        // mapped header is used up, relying on readTLV to consume each value.
        while( readBuffer.remaining() > 0 ) {
            int tlvType = readBuffer.getInt();
            final int length = readBuffer.getInt();
            log.debug("Read TLV [type=" + tlvType + ", length=" + length + ", rem=" + readBuffer.remaining() + "]");
            readTLV(tlvType, length, readBuffer);
        }
    }

    /**
     * Known ids are parsed into fresh parameter objects that replace the defaults in the parameter
     * map; unknown ids return false. A Finished read here is not bound to the log, so its set()
     * never touches the header.
     */
    protected boolean readTLV(int tlvType, int length, ByteBuffer readBuffer) throws IOException {
        switch (tlvType) {
            case FINISHED_ID:
                final Finished finished = new Finished(null);
                readParameter(readBuffer, FINISHED, finished, length);
                setParameter(FINISHED, finished);
                break;
            case BUFFER_ID:
                final Buffer buffer = new Buffer();
                readParameter(readBuffer, BUFFER, buffer, length);
                setParameter(BUFFER, buffer);
                break;
            case COMPRESSION_ID:
                final Compression compression = new Compression();
                readParameter(readBuffer, COMPRESSION, compression, length);
                setParameter(COMPRESSION, compression);
                break;
            case DISTRIBUTED_ID:
                final Distributed distributed = new Distributed();
                readParameter(readBuffer, DISTRIBUTED, distributed, length);
                setParameter(DISTRIBUTED, distributed);
                break;
            case STREAMING_ID:
                final Streaming streaming = new Streaming();
                readParameter(readBuffer, STREAMING, streaming, length);
                setParameter(STREAMING, streaming);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void closeImpl() throws IOException {
        // Passing true forces both content and metadata of the .data file before that file is
        // closed; only the data file is handled here.
        if( dataChannel != null && dataChannel.isOpen() ) {
            dataChannel.force(true);
        }
        if( dataRaf != null ) {
            dataRaf.close();
        }
    }

    @Override
    protected <K> void writeParameter(ByteBuffer byteBuffer, Parameter<K> parameter) {
        // ParameterUShort values are refused before any of their bytes reach the buffer.
        if( parameter instanceof ParameterUShort ) {
            throw new IllegalArgumentException("short not compatible with XDR");
        }
        super.writeParameter(byteBuffer, parameter);
    }

    @Override
    protected void asWriterImpl() throws IOException {
        // Writer setup may run only once per log; a second call throws.
        if( inited ) {
            throw new IllegalStateException();
        }

        // The header is written before the data channel is chosen, so it always lands in the main
        // file.
        writeHeader();

        final Buffer buffer = getParameter(BUFFER);

        if( buffer.type == buffer.NONE ) {
            chunkSize = 0;
            writeBufferSize = buffer.size;
        } else {
            chunkSize = buffer.size;

            if( chunkSize < 0 || chunkSize > Integer.MAX_VALUE ) {
                throw new IOException("Bad chunk size: " + chunkSize);
            }

            int modChunkSize = chunkSize;
            // Chunk size is rounded down to a multiple of four, for example 1001 becomes 1000, and
            // the Buffer parameter object is updated to match.
            modChunkSize = modChunkSize - (modChunkSize%4);
            if( modChunkSize != chunkSize ) {
                buffer.size = modChunkSize;
                log.debug("Make chunk size multiple of four: "+chunkSize+"-"+modChunkSize);
                chunkSize = modChunkSize;
            }

            // Room for the 16-byte chunk header plus the payload: 1000 gives 1016.
            writeBufferSize = chunkSize+4+8+4;
        }

        // Data goes to the main file unless distributed mode switches to the .data channel below.
        FileChannel channel = this.channel;

        final Distributed distributed = getParameter(DISTRIBUTED);

        if( distributed != null
            && distributed.value > 0 )
        {
            final File dataFile = new File(file.getParentFile(), file.getName().replaceFirst("\\.bgdl\\z", ".data") );
            dataRaf = new RandomAccessFile(dataFile, "rw");

            dataChannel = dataRaf.getChannel();
            channel = dataChannel;
        }

        final Compression compression = getParameter(COMPRESSION);
        // zlib gets the compression level and a writeBufferSize buffer, gzip uses writeBufferSize
        // as its stream buffer, and XZ gets level and strategy. Any other type writes bytes
        // straight to the channel.
        if( compression.type == Compression.ZLIB ) {
            compressed = true;
            writableByteChannel = new ZLIBWritableChannel(channel, ByteBuffer.allocate(writeBufferSize), compression.level, 0);
        } else if( compression.type == Compression.GZIP) {
            compressed = true;
            writableByteChannel = new StreamWritableChannel(
                    channel,
                    new GZIPOutputStream(Channels.newOutputStream(channel), writeBufferSize)
            );
        } else if( compression.type == Compression.XZ) {
            compressed = true;
            writableByteChannel = new StreamWritableChannel(
                    channel,
                    new XZOutputStream(Channels.newOutputStream(channel), compression.level, compression.strategy)
            );
        } else {
            compressed = false;
            writableByteChannel = channel;
        }
        channelPosition = channel.position();
        // Set only after every step above has succeeded, so a failure leaves inited false and
        // close() rejects the log.
        inited = true;
    }

    @Override
    protected void writeHeader() throws IOException {
        // The whole header must fit in 1000 bytes; a larger parameter set overflows this buffer
        // with BufferOverflowException.
        final ByteBuffer writeBuffer = ByteBuffer.wrap(new byte[1000]);
        // Sends the header to the main file uncompressed; asWriterImpl replaces this channel
        // afterwards.
        writableByteChannel = channel;

        int startPos = writeBuffer.position();

        writeBuffer.putInt(MAGIC);
        // версия формата
        writeBuffer.putInt(VERSION);
        // тип хранилища
        writeBuffer.putInt(dataLogType);
        // длина заголовка
        writeBuffer.putInt(0);

        // Parameters are written in their sorted order, so the header layout does not depend on
        // map iteration order.
        final List<Parameter<?>> paramList = new ArrayList<>(parameterMap.keySet());
        Collections.sort(paramList);
        for(Parameter<?> param : paramList) {
            writeParameter(writeBuffer, param);
        }

        // The length excludes the 16-byte prefix. For example, a Finished TLV (9 bytes) plus a
        // Compression TLV (11 bytes) gives 20.
        int headerLength = writeBuffer.position()-startPos-PREFIX_LENGTH;
        log.debug("Header length="+headerLength);

        // Patched into the fourth prefix int, at offset 12, which was written as a 0 placeholder.
        writeBuffer.putInt(PREFIX_LENGTH-4, headerLength);

        writeBuffer.flip();
        writableByteChannel.write(writeBuffer);
        channel.force(true);

        // Maps the header from offset 0 read-write and copies the same bytes into it, so
        // Finished.set can later flip its byte at the offset recorded during writeParameter. This
        // expects the header to have been written at the start of the file.
        headerByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, PREFIX_LENGTH+headerLength);
        writeBuffer.rewind();
        headerByteBuffer.put(writeBuffer);

    }

    @Override
    public void close() throws IOException {
        lock.lock();
        try {
            // Closing before setup has set inited throws IllegalStateException.
            if( !inited ) {
                throw new IllegalStateException();
            }

            // Only a log opened for writing has a writable channel, and for it the order matters.
            // Pending writer buffers are flushed first, then the finished flag is set in the
            // mapped header and forced to disk, and only then is the data channel closed.
            if( writableByteChannel != null ) {
                for(DataLogWriter<?> writer : this.writerList) {
                    writer.flush();
                }

                final Finished finished = getParameter(FINISHED);
                finished.set((byte)1);

                headerByteBuffer.force();

                if( writableByteChannel.isOpen() ) {
                    writableByteChannel.close();
                }
            }
            // Dropping the reference to the mapped header lets the mapping be released.
            headerByteBuffer = null;

            super.close();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Закрывает хранилище, при незакрытом поле {@linkplain BGDataLog#channel} или {@linkplain BGDataLog#dataChannel}.
     *
     * @throws Throwable при закрытии
     */
    @Override
    protected void finalize() throws Throwable {
        final FileChannel channel = this.channel;
        final FileChannel dataChannel = this.dataChannel;

        // A log is closed here only if its main or data channel is still open, with a warning that
        // names the file.
        if( channel.isOpen() || (dataChannel!=null && dataChannel.isOpen()) ) {
            log.warn("DataLog was open on finalize! "+getFile());

            close();
        }
        headerByteBuffer = null;
        super.finalize();
    }
}
