/*
 * Implements a data log file of IP traffic on top of BGDataLog. It adds two header TLV parameters:
 * a log type made of three bytes, and the NetFlow v9 templates. readTLV stores these parameters
 * while the header is parsed. asReaderImpl then checks the first data bytes of untyped or NETFLOW
 * logs for a v9 packet header and keeps the result in netflow9Stream. newReader picks a reader
 * class from the type parameter and that flag, and newWriter picks a writer from the type. Both
 * require the log to be initialised first.
 */
package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.WritableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.StreamReadableChannel;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.XZInputStream;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.ZLIBReadableChannel;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogReader0;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogWriter;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.NetflowDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.sflow.SFlowDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.snmp.SnmpDataLogReader;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;

public class IPDataLog extends BGDataLog<IPDataLog> implements ReadableDataLog<BGDataLogReader<?>>, WritableDataLog<IPDataLogWriter>
{
    private static final Logger logger = Logger.getLogger( IPDataLog.class );

    /**
     * Passed to the base constructor to mark this log as an IP log.
     */
    public static final int DATALOG_TYPE_IP = 1;

    /**
     * TLV type under which IPDataLogType is stored in the header.
     */
    private static final int IP_DATALOG_TYPE_ID = 100;

    public static final IPDataLogType IP_DATALOG_TYPE = new IPDataLogType();

    /**
     * The constants RAW to NETFLOW9 are instance fields, so code reads them through an instance,
     * for example type.NETFLOW, and compares them with logType.
     */
    public static class IPDataLogType extends DataLog.Parameter<IPDataLogType>
    {
        public IPDataLogType()
        {
            super( IP_DATALOG_TYPE_ID, "ipDataLogType", IPDataLogType.class );
        }

        public final int RAW = 0;
        public final int NETFLOW = 1;
        public final int SFLOW = 2;
        public final int SNMP = 3;
        public final int NETFLOW9 = 4;

        /**
         * A value of -1 means unset; write refuses to serialise the parameter until all three
         * fields are non-negative.
         */
        public int logType = -1;
        public int logSubType = -1;
        public int logSubTypeVersion = -1;

        @Override
        protected void write( IPDataLogType c, ByteBuffer writeBuffer )
        {
            // The TLV is written as the id, then a length of 3, then one byte per field; the byte
            // casts keep only values 0 to 255, which read restores with the 0xff mask, so a
            // logType of 4 reads back as 4.
            if( c.logType >= 0 && c.logSubType >= 0 && c.logSubTypeVersion >= 0 )
            {
                writeBuffer.putInt( c.id );
                writeBuffer.putInt( 3 );
                writeBuffer.put( (byte)c.logType );
                writeBuffer.put( (byte)c.logSubType );
                writeBuffer.put( (byte)c.logSubTypeVersion );
            }
            else
                throw new IllegalStateException( c.logType + " " + c.logSubType + " " + c.logSubTypeVersion);
        }

        @Override
        protected IPDataLogType read( IPDataLogType c, ByteBuffer byteBuffer, int length )
        {
            // The length argument is ignored; exactly three bytes are consumed.
            c.logType = byteBuffer.get()&0xff;
            c.logSubType = byteBuffer.get()&0xff;
            c.logSubTypeVersion = byteBuffer.get()&0xff;
            return c;
        }

        @Override
        public String toString()
        {
            return "IPDataLogType [" + logType + " " + logSubType + " " + logSubTypeVersion + "]";
        }
    }

    /**
     * TLV type under which the raw NetFlow v9 templates are stored.
     */
    private static final int NETFLOW9_TEMPLATES_ID = 110;

    public static final Netflow9Templates NETFLOW9_TEMPLATES = new Netflow9Templates();

    public static class Netflow9Templates extends DataLog.Parameter<Netflow9Templates>
    {
        public Netflow9Templates()
        {
            super( NETFLOW9_TEMPLATES_ID, "netflowTemplates", Netflow9Templates.class );
        }

        /**
         * Keyed by templateId; null means there are no templates.
         */
        public Map<Integer, NetFlow9Template> templates = null;

        @Override
        protected void write( Netflow9Templates c, ByteBuffer writeBuffer )
        {
            Map<Integer, NetFlow9Template> templates = c.templates;
            // A null or empty map writes nothing at all, not even the id, so a reader later finds
            // no templates parameter.
            if( templates == null || templates.size() == 0 )
                return;

            // The TLV length is the sum of the raw template sizes; two templates of 20 and 28
            // bytes give 48, followed by their 48 bytes one after another.
            int length = 0;
            for( NetFlow9Template template : templates.values() )
                length += template.data.length;

            writeBuffer.putInt( c.id );
            writeBuffer.putInt( length );

            for( NetFlow9Template template : templates.values() )
                writeBuffer.put( template.data );
        }

        @Override
        protected Netflow9Templates read( Netflow9Templates c, ByteBuffer byteBuffer, int length )
        {
            Map<Integer, NetFlow9Template> templates = new HashMap<Integer, NetFlow9Template>();
            try
            {
                // The bytes are copied into a buffer of exactly length bytes, which is then walked
                // template by template, each parse starting where the previous template's length
                // ended.
                ByteBuffer bb = ByteBuffer.allocate( length );
                bb.put( byteBuffer );
                bb.rewind();

                for( int position = 0; position < bb.capacity(); )
                {
                    bb.position( position );
                    NetFlow9Template template = new NetFlow9Template();
                    template.parse( bb );
                    position = position + template.length;
                    templates.put( template.templateId, template );
                }
            }
            catch( Exception ex )
            {
                logger.error( ex.getMessage(), ex );
            }

            // An empty result is stored as null, the same way write treats an empty map as absent.
            if( templates.size() > 0 )
            {
                c.templates = templates;
            }
            else
            {
                c.templates = null;
            }
            return this;
        }

        @Override
        public String toString()
        {
            return "NetflowTemplates [" + (templates != null ? templates.size() : 0) + "]";
        }
    }

    /**
     * Set by checkStream; true only when the probed data header carries version 9.
     */
    private boolean netflow9Stream;

    public IPDataLog( int id, File file, RandomAccessFile raf, FileChannel channel )
    {
        super( id, file, raf, channel, DATALOG_TYPE_IP );
    }

    @Override
    protected boolean readTLV( int type, int length, ByteBuffer readBuffer ) throws IOException
    {
        // The base class handles its own TLV types first; only types it rejects reach the switch.
        if( super.readTLV( type, length, readBuffer ) )
        {
            return true;
        }

        switch( type )
        {
            case 10:
                // For header versions above 4, type 10 is skipped without storing anything, yet
                // readTLV still reports it as handled.
                if( version > 4 )
                    break;
                // older versions fall through and read the log type here
            case IP_DATALOG_TYPE_ID:
            {
                IPDataLogType ipDataLogType = new IPDataLogType();
                readParameter( readBuffer, IP_DATALOG_TYPE, ipDataLogType, length );
                setParameter( IP_DATALOG_TYPE, ipDataLogType );
                break;
            }
            case NETFLOW9_TEMPLATES_ID:
            {
                Netflow9Templates netflow9Templates = new Netflow9Templates();
                readParameter( readBuffer, NETFLOW9_TEMPLATES, netflow9Templates, length );
                setParameter( NETFLOW9_TEMPLATES, netflow9Templates );
                break;
            }
            // Unknown types are reported back to the caller as not handled.
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void asReaderImpl() throws IOException
    {
        // The base class parses the header first, so the parameters read here are already set.
        super.asReaderImpl();

        try
        {
            IPDataLogType type = getParameter( IP_DATALOG_TYPE );
            // Only untyped or NETFLOW logs need the probe; every other type chooses its reader
            // from the type alone.
            if( type == null || type.logType == type.NETFLOW )
            {
                checkStream();
            }
        }
        catch( BufferUnderflowException e )
        {
            throw new IOException( "Unexpected end of stream", e );
        }
        catch( IndexOutOfBoundsException e )
        {
            throw new IOException( "Unexpected end of stream", e );
        }
    }

    private void checkStream() throws IOException
    {
        // When FINISHED is present with value 0 the probe is skipped and netflow9Stream keeps its
        // current value.
        Finished finished = getParameter( FINISHED );
        if( finished != null && finished.get() == 0 )
            return;

        ReadableByteChannel readableByteChannel;
        FileChannel channel = this.channel;
        // For a distributed log the data is read from dataChannel rather than the header file
        // channel.
        Distributed distributed = getParameter( DISTRIBUTED );
        if( distributed != null && distributed.value > 0 )
            channel = this.dataChannel;
        // The position is saved so the probe consumes nothing; it is restored after the read.
        long pos = channel.position();

        // Compression type 1 reads through a zlib channel, 2 through gzip, 3 through XZ, and any
        // other value reads the channel directly.
        Compression compression = getParameter( COMPRESSION );
        if( compression.type == 1 )
        {
            readableByteChannel = new ZLIBReadableChannel( channel, ByteBuffer.allocate( readBufferSize ) );
        }
        else if( compression.type == 2 )
        {
            readableByteChannel = new StreamReadableChannel( channel, new GZIPInputStream( Channels.newInputStream( channel ), readBufferSize ) );
        }
        else if( compression.type == 3 )
        {
            readableByteChannel = new StreamReadableChannel( channel, new XZInputStream( Channels.newInputStream( channel ) ) );
        }
        else
        {
            readableByteChannel = channel;
        }

        int headerVersion = 0;
        // Without chunks nothing is read, headerVersion stays 0 and the stream is treated as not
        // v9.
        if( chunkSize > 0 )
        {
            // Up to 36 bytes are read; only a full 36-byte read counts, and then the short at
            // offset 24 is taken as the version, so a read of 20 bytes leaves headerVersion at 0.
            ByteBuffer bb = ByteBuffer.allocate( 4 * 3 * 3 );
            readableByteChannel.read( bb );
            bb.flip();

            if( bb.capacity() == bb.remaining() )
            {
                headerVersion = bb.getShort( 24 );
            }
        }

        channel.position( pos );
        // Only the wrapper reference is dropped; the underlying channel stays open for the real
        // reader.
        readableByteChannel = null;

        if( headerVersion == 9 )
        {
            netflow9Stream = true;
        }
        else
        {
            netflow9Stream = false;
        }
    }

    @Override
    public synchronized BGDataLogReader<?> newReader( Map<String, Object> params )
    {
        // The header must have been read first, because the type parameter and netflow9Stream come
        // from it.
        if( !inited )
            throw new IllegalStateException();

        IPDataLogType type = getParameter( IP_DATALOG_TYPE );
        // A type other than NETFLOW, NETFLOW9, SFLOW or SNMP, such as RAW, ends in the
        // RuntimeException below.
        if( type != null && type.logType != type.NETFLOW )
        {
            if( type.logType == type.NETFLOW9 )
            {
                return initReader( new Netflow9DataLogReader( this ) );
            }
            else if( type.logType == type.SFLOW )
            {
                return initReader( new SFlowDataLogReader( this ) );
            }
            else if( type.logType == type.SNMP )
            {
                // SNMP logs allow one reader at a time; while another exists this returns null
                // instead of a reader.
                if( type.logType == type.SNMP && readerList.size() > 0 )
                    return null;

                return initReader( new SnmpDataLogReader( this, params ) );
            }
            throw new RuntimeException( toString() );
        }
        else if( !netflow9Stream )
        {
            return initReader( new NetflowDataLogReader( this ) );
        }
        else
        {
            // NETFLOW or untyped logs whose data probed as version 9 get the v9 reader built for
            // that case.
            return initReader( new Netflow9DataLogReader0( this ) );
        }
    }

    @Override
    public IPDataLogWriter newWriter( Map<String, Object> params )
    {
        if( !inited )
            throw new IllegalStateException();

        // SNMP logs allow at most one writer; NETFLOW9 gets its own writer, and every other type
        // gets the generic IPDataLogWriter.
        IPDataLogType type = getParameter( IP_DATALOG_TYPE );
        if( type.logType == type.SNMP && writerList.size() > 0 )
            throw new IllegalStateException( "You can't create more than one writer for SNMP log!" );

        if( type.logType == type.NETFLOW9 )
        {
            return initWriter( new Netflow9DataLogWriter( this ) );
        }
        else
        {
            return initWriter( new IPDataLogWriter( this ) );
        }
    }
}
