/*
 * Holds one log file with its RandomAccessFile and channel, a map of typed parameters, and the
 * bookkeeping that lets reader and writer objects share the file. A DataLog is switched once into
 * one role through asReader or asWriter, whose hooks read or write the header. Readers and writers
 * advance the shared channelPosition under the DataLog's monitor. Readers report end of stream or
 * closing through readerReachEOS and readerClosed, which wake threads blocked in
 * awaitReadersFinish once no reader is left; close wakes them as well.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Базовый класс для любого лога, представляет собой файл который может писаться в 1 поток и читаться в другом
 *
 */
public class DataLog<D extends DataLog<D>>
    implements Closeable
{
    /**
     * Key for one typed value, serialised as a record of a 4-byte id, a 4-byte length and the
     * value bytes. Only hashCode is overridden, not equals, so a lookup in parameterMap matches
     * only the same Parameter instance.
     */
    public static class Parameter<K>
        implements Comparable<Parameter<?>>
    {

        public final int id;
        public final Class<K> clazz;
        private final String name;

        public Parameter( int id, String name, Class<K> clazz )
        {
            super();
            this.id = id;
            this.clazz = clazz;
            this.name = name;
        }

        /**
         * The base forms throw, so a value type can be written or read only through a subclass
         * that overrides these.
         */
        protected void write( K k, ByteBuffer writeBuffer )
        {
            throw new UnsupportedOperationException();
        }

        protected K read( K k, ByteBuffer readBuffer, int length )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo( Parameter<?> o )
        {
            return this.id - o.id;
        }

        @Override
        public int hashCode()
        {
            return this.id;
        }
    }

    public static class ParameterUByte
        extends Parameter<Short>
    {
        public ParameterUByte( int id, String name )
        {
            super( id, name, Short.class );
        }

        @Override
        protected void write( Short k, ByteBuffer writeBuffer )
        {
            // Writes 9 bytes: the id, length 1 and the low byte of the value, so 300 is stored as
            // 44.
            writeBuffer.putInt( this.id );
            writeBuffer.putInt( 1 );
            writeBuffer.put( (byte)( k.shortValue() & 0xFF ) );
        }

        @Override
        protected Short read( Short k, ByteBuffer readBuffer, int length )
        {
            // Reads only the value byte, so the caller must already have consumed the id and
            // length; the mask yields 0 to 255.
            return (short)( readBuffer.get() & 0xFF );
        }
    }

    public static class ParameterUInt
        extends Parameter<Long>
    {
        public ParameterUInt( int id, String name )
        {
            super( id, name, Long.class );
        }

        @Override
        protected void write( Long k, ByteBuffer writeBuffer )
        {
            // Writes 12 bytes: the id, length 4 and the low 32 bits that the int cast keeps.
            writeBuffer.putInt( this.id );
            writeBuffer.putInt( 4 );
            writeBuffer.putInt( (int)( k.longValue() & 0xFFFFFFFF ) );
        }

        @Override
        protected Long read( Long k, ByteBuffer readBuffer, int length )
        {
            // The long mask reads the value as unsigned, so a stored -1 comes back as 4294967295.
            return readBuffer.getInt() & 0xFFFFFFFFL;
        }
    }

    public static class ParameterUShort
        extends Parameter<Integer>
    {
        public ParameterUShort( int id, String name )
        {
            super( id, name, Integer.class );
        }

        @Override
        protected void write( Integer k, ByteBuffer writeBuffer )
        {
            // Writes 10 bytes; only the low 16 bits survive, so 70000 is stored as 4464.
            writeBuffer.putInt( this.id );
            writeBuffer.putInt( 2 );
            writeBuffer.putShort( (short)( k.intValue() & 0xFFFF ) );
        }

        @Override
        protected Integer read( Integer k, ByteBuffer readBuffer, int length )
        {
            return readBuffer.getShort() & 0xFFFF;
        }
    }

    private static final Logger log = Logger.getLogger( DataLog.class );

    protected final File file;
    protected RandomAccessFile raf;
    protected FileChannel channel;
    /**
     * Byte offset shared by this log's readers and writers; they read and advance it inside
     * synchronized(dataLog), not under lock.
     */
    protected long channelPosition;
    /**
     * Readers and writers copy these channels in their constructors, so a subclass must set them
     * before creating any reader or writer.
     */
    protected ReadableByteChannel readableByteChannel;
    protected WritableByteChannel writableByteChannel;
    protected MappedByteBuffer headerByteBuffer;

    protected final Map<Parameter<?>, Object> parameterMap = new HashMap<Parameter<?>, Object>();

    /**
     * Set only after the role hook returns normally; once true, both asReader and asWriter refuse
     * further calls.
     */
    protected boolean inited = false;

    protected final ReentrantLock lock;
    protected final Condition allRead;

    protected List<DataLogReader<?>> readerList;

    protected List<DataLogWriter<?>> writerList;

    /**
     * Volatile so isEnded can read it without the lock.
     */
    protected volatile boolean reachEOS;

    protected int readBufferSize;
    protected int writeBufferSize;

    /**
     * An absent or null value writes nothing, so the output carries only the parameters that are
     * set; each record written is logged at debug level.
     */
    protected <K> void writeParameter( ByteBuffer byteBuffer, Parameter<K> parameter )
    {
        K k = getParameter( parameter );
        if( k != null )
        {
            log.debug( new StringBuilder().append( "Writing TLV " ).append( parameter.name ).append( "(" ).append(
                parameter.id ).append( ")" ).append( "=[" ).append( k.toString() ).append( "]" ).toString() );
            parameter.write( k, byteBuffer );
        }
    }

    protected <K> K readParameter( ByteBuffer byteBuffer, Parameter<K> parameter, K k, int length )
    {
        return parameter.read( k, byteBuffer, length );
    }

    public DataLog( File file, RandomAccessFile raf, FileChannel channel )
    {
        super();
        this.reachEOS = false;
        this.lock = new ReentrantLock();
        this.allRead = this.lock.newCondition();
        this.readerList = new CopyOnWriteArrayList<DataLogReader<?>>();
        this.writerList = new CopyOnWriteArrayList<DataLogWriter<?>>();

        this.raf = raf;
        this.file = file;
        this.channel = channel;
        this.readBufferSize = 8192;
        this.writeBufferSize = 8192;
    }

    public Map<Parameter<?>, Object> getParameterMap()
    {
        return parameterMap;
    }

    public final <K> void setParameter( Parameter<K> key, K value )
    {
        parameterMap.put( key, value );
    }

    public final <K> K getParameter( Parameter<K> key )
    {
        // Returns null when unset; the cast throws ClassCastException if a value of another type
        // was put through the raw map from getParameterMap.
        return key.clazz.cast( parameterMap.get( key ) );
    }

    public final void asReader()
        throws IOException
    {
        // A DataLog takes one role only; if the hook throws, inited stays false and the call may
        // be repeated.
        if( inited )
        {
            throw new IllegalStateException();
        }

        asReaderImpl();

        this.inited = true;
    }

    protected void asReaderImpl()
        throws IOException
    {
        readHeader();
    }

    protected void readHeader()
        throws IOException
    {
    }

    public final void asWriter()
        throws IOException
    {
        if( inited )
        {
            throw new IllegalStateException();
        }

        asWriterImpl();

        this.inited = true;
    }

    protected void asWriterImpl()
        throws IOException
    {
        writeHeader();
    }

    protected void writeHeader()
        throws IOException
    {
    }

    /**
     * Runs before the channel is forced and the file closed, so subclasses can still write to the
     * file here.
     */
    protected void closeImpl()
        throws IOException
    {
    }

    public void close()
        throws IOException
    {
        // Wakes waiters first, so no thread stays blocked in awaitReadersFinish while the file is
        // being closed.
        lock.lock();
        try
        {
            allRead.signalAll();
        }
        finally
        {
            lock.unlock();
        }

        closeImpl();

        // force(true) pushes content and metadata to storage before closing the RandomAccessFile,
        // which also closes its channel.
        if( channel.isOpen() )
        {
            channel.force( true );
        }
        raf.close();

        // Both lists are nulled here, which is why awaitReadersFinish checks for null.
        lock.lock();
        try
        {
            this.writerList.clear();
            this.readerList.clear();
            this.writerList = null;
            this.readerList = null;
            this.reachEOS = true;
            allRead.signalAll();
        }
        finally
        {
            lock.unlock();
        }

        log.debug( new StringBuilder().append( "DataLog file [" ).append( getFile() ).append( "] was closed" ).toString() );
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Any reader reaching the end marks the whole log ended; the last reader leaving wakes
     * awaitReadersFinish.
     */
    protected void readerReachEOS( DataLogReader<?> reader )
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            this.reachEOS = true;
            this.readerList.remove( reader );
            if( this.readerList.size() == 0 )
            {
                allRead.signalAll();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Unregisters the reader without marking end of stream, so isEnded is unchanged.
     */
    protected void readerClosed( DataLogReader<?> reader )
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            this.readerList.remove( reader );
            if( this.readerList.size() == 0 )
            {
                allRead.signalAll();
            }

            new Exception().printStackTrace();
        }
        finally
        {
            lock.unlock();
        }
    }

    protected <W extends DataLogWriter<?>> W initWriter( W writer )
    {
        writerList.add( writer );
        return writer;
    }

    /**
     * Registers under the lock so that the add cannot interleave with the size check in
     * awaitReadersFinish.
     */
    protected <R extends DataLogReader<?>> R initReader( R reader )
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            readerList.add( reader );
            return reader;
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean isEnded()
    {
        return reachEOS;
    }

    public void awaitReadersFinish()
        throws InterruptedException
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Re-checks after every wake-up, spurious ones included, and stops once the lists are
            // nulled by close.
            while( readerList != null && readerList.size() > 0 )
            {
                allRead.await();
            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
