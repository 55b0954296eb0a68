/*
 * Opens a flow-tools capture file for reading. It checks the leading magic and byte-order bytes,
 * parses either the fixed version 1 header or the version 3 type-length-value header into named
 * parameters, and leaves the file channel just past the header. asReaderImpl must run readHeader
 * first, because the export version it sets picks the record size and the header flags decide
 * whether record bytes pass through a ZLIB channel. newReader then gives each FlowToolsLogReader a
 * buffer sized to a whole number of records and set to the file's byte order, so the reader and
 * its records decode fields the same way.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.flowtools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.channels.ZLIBReadableChannel;

public class FlowToolsLog
    extends DataLog<FlowToolsLog>
    implements ReadableDataLog<FlowToolsLogReader>
{
    /**
     * Built from two bytes in big-endian order; readHeader compares the file's first two bytes
     * against it before reading anything else.
     */
    public final static short magic = ByteBuffer.wrap( new byte[] { (byte)0xcf, (byte)0x10 } ).getShort();

    /**
     * FT_FIELD_ values are single-bit masks, each a distinct power of two from 0x1 to 0x8000 with
     * 0x2000 absent, so several can be OR-ed into one long.
     */
    public final static int   FT_TLV_NULL                             = 0x00;
    public final static long  FT_FIELD_VENDOR                         = 0x00000001;
    public final static long  FT_FIELD_EX_VER                         = 0x00000002;
    public final static long  FT_FIELD_AGG_VER                        = 0x00000004;
    public final static long  FT_FIELD_AGG_METHOD                     = 0x00000008;
    public final static long  FT_FIELD_EXPORTER_IP                    = 0x00000010;
    public final static long  FT_FIELD_CAP_START                      = 0x00000020;
    public final static long  FT_FIELD_CAP_END                        = 0x00000040;
    public final static long  FT_FIELD_HEADER_FLAGS                   = 0x00000080;
    public final static long  FT_FIELD_ROT_SCHEDULE                   = 0x00000100;
    public final static long  FT_FIELD_FLOW_COUNT                     = 0x00000200;
    public final static long  FT_FIELD_FLOW_LOST                      = 0x00000400;
    public final static long  FT_FIELD_FLOW_MISORDERED                = 0x00000800;
    public final static long  FT_FIELD_PKT_CORRUPT                    = 0x00001000;
    public final static long  FT_FIELD_CAP_HOSTNAME                   = 0x00004000;
    public final static long  FT_FIELD_COMMENTS                       = 0x00008000;

    /**
     * Each FT_TLV_ type code is paired with the Parameter declared just after it. readHeaderTLV
     * switches on the code and stores the decoded value under that Parameter, and readHeaderV1
     * fills the same Parameters from fixed offsets.
     */
    public final static int   FT_TLV_VENDOR                           = 0x01;
    public final static ParameterUByte VENDOR                         = new ParameterUByte( FT_TLV_VENDOR, "vendor" );
    public final static int   FT_TLV_EX_VER                           = 0x02;
    public final static ParameterUShort VERSION                    = new ParameterUShort( FT_TLV_EX_VER, "exportVersion" );
    public final static int   FT_TLV_AGG_VER                          = 0x03;
    public final static ParameterUByte AGG_VER                        = new ParameterUByte( FT_TLV_AGG_VER, "aggregationVersion" );
    public final static int   FT_TLV_AGG_METHOD                       = 0x04;
    public final static ParameterUByte AGG_METHOD                     = new ParameterUByte( FT_TLV_AGG_METHOD, "aggregationMethod");
    public final static int   FT_TLV_EXPORTER_IP                      = 0x05;
    public final static ParameterUInt EXPORTER_IP                     = new ParameterUInt( FT_TLV_EXPORTER_IP, "exporterIp");
    public final static int   FT_TLV_CAP_START                        = 0x06;
    public final static Parameter<Date> CAP_START                     = new Parameter<Date>( FT_TLV_CAP_START, "captureStartTime", Date.class );
    public final static int   FT_TLV_CAP_END                          = 0x07;
    public final static Parameter<Date> CAP_END                       = new Parameter<Date>( FT_TLV_CAP_END, "captureEndTime", Date.class );
    public final static int   FT_TLV_HEADER_FLAGS                     = 0x08;
    public final static ParameterUInt HEADER_FLAGS                    = new ParameterUInt( FT_TLV_HEADER_FLAGS, "headerFlags"  );
    public final static int   FT_TLV_ROT_SCHEDULE                     = 0x09;
    public final static ParameterUInt ROT_SCHEDULE                    = new ParameterUInt( FT_TLV_ROT_SCHEDULE, "rotationSchedule");
    public final static int   FT_TLV_FLOW_COUNT                       = 0x0a;
    public final static ParameterUInt FLOW_COUNT                      = new ParameterUInt( FT_TLV_FLOW_COUNT, "flowCount");
    public final static int   FT_TLV_FLOW_LOST                        = 0x0b;
    public final static ParameterUInt FLOW_LOST                       = new ParameterUInt( FT_TLV_FLOW_LOST, "flowLost");
    public final static int   FT_TLV_FLOW_MISORDERED                  = 0x0c;
    public final static ParameterUInt FLOW_MISORDERED                 = new ParameterUInt( FT_TLV_FLOW_MISORDERED, "flowMisordered");
    public final static int   FT_TLV_PKT_CORRUPT                      = 0x0d;
    public final static ParameterUInt PKT_CORRUPT                     = new ParameterUInt( FT_TLV_PKT_CORRUPT, "corruptPackets");
    public final static int   FT_TLV_SEQ_RESET                        = 0x0e;
    public final static ParameterUInt SEQ_RESET                       = new ParameterUInt( FT_TLV_SEQ_RESET, "seqReset");
    public final static int   FT_TLV_CAP_HOSTNAME                     = 0x0f;
    public final static Parameter<String> CAP_HOSTNAME                = new Parameter<String>( FT_TLV_CAP_HOSTNAME, "hostname", String.class );
    public final static int   FT_TLV_COMMENTS                         = 0x10;
    public final static Parameter<String> COMMENTS                    = new Parameter<String>( FT_TLV_COMMENTS, "comments", String.class );

    /**
     * Export version read from the header; asReaderImpl accepts only 5, 6 or 7 and derives
     * recordSize from it.
     */
    protected int version;
    /**
     * Set from the header flags; it decides both the channel setup in asReaderImpl and the kind of
     * buffer newReader allocates.
     */
    protected boolean compressed;
    /**
     * Raw byte-order byte taken from the file's third byte: only the value 1 selects little-endian
     * buffers, and any other value leaves the big-endian default.
     */
    protected byte order;
    /**
     * Bytes per flow record. Each FlowToolsLogReader copies it at construction, so it must be set
     * before newReader runs.
     */
    protected int recordSize;

    public FlowToolsLog( File file, RandomAccessFile raf, FileChannel channel )
    {
        super( file, raf, channel );
    }

    @Override
    protected void asReaderImpl()
        throws IOException
    {
        // The header is parsed first because it sets version and HEADER_FLAGS, both used below,
        // and leaves the channel at the first record.
        readHeader();

        try
        {
            // The unsupported-version IOException is thrown inside the try, so callers receive it
            // wrapped as the cause of another IOException.
            switch( version )
            {
                case 5 :
                    recordSize = 64;
                    break;
                case 6 :
                    recordSize = 72;
                    break;
                case 7 :
                    recordSize = 68;
                    break;
                default :
                    throw new IOException( "Netflow version 5,6,7 expected, found: " + version );
            }

            long flags = getParameter( HEADER_FLAGS );
            // Only the bit with value 2 is tested: flags 0x3 give compressed true, flags 0x1 give
            // false.
            compressed = ( flags & 2 ) != 0;

            // Starts at 524288 and is trimmed below: 64-byte records divide it exactly, 72-byte
            // records leave 524232 (7281 records) and 68-byte records leave 524280 (7710 records).
            readBufferSize = 524288;

            // buffer holds a whole number of records
            readBufferSize -= readBufferSize % recordSize;

            // Compressed data is read through a ZLIB channel layered over the file channel, with a
            // raw buffer of the same size; uncompressed data is read straight from the file
            // channel.
            if( compressed )
            {
                ByteBuffer rawBuffer = ByteBuffer.allocate( readBufferSize );
                readableByteChannel = new ZLIBReadableChannel.ZLIBReadableChannelSync(
                    channel,
                    rawBuffer );
            }
            else
            {
                readableByteChannel = channel;
            }
            // Saves the offset where readHeader left the channel, which is the end of the header.
            channelPosition = channel.position();
        }
        catch( Exception e )
        {
            throw new IOException( e );
        }
    }

    @Override
    protected void readHeader()
        throws IOException
    {
        ByteBuffer readBuffer;

        {
            // Reads the four leading bytes: a two-byte magic, a byte-order byte and a stream
            // format version byte. The magic is compared in big-endian order whatever the
            // byte-order byte says.
            readBuffer = ByteBuffer.wrap( new byte[4] );
            channel.read( readBuffer );

            readBuffer.flip();

            if( FlowToolsLog.magic != readBuffer.getShort() )
            {
                throw new IOException( "Bad magic" );
            }

            order = readBuffer.get();

            int streamFormatVersion = readBuffer.get();

            // Format 1 has a fixed-size header and format 3 has a variable type-length-value
            // header; any other value is rejected.
            switch( streamFormatVersion )
            {
                case 1: // ver1
                {
                    // Version 1 header has a fixed size and is mapped from just after the four
                    // leading bytes; mapping does not move the channel, so it is moved explicitly.
                    headerByteBuffer = channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        4L,
                        354L );

                    // Byte order must be set before readHeaderV1 calls getShort and getInt, or the
                    // multi-byte fields of a little-endian file come out byte-swapped.
                    if( order == 1 )
                    {
                        headerByteBuffer.order( ByteOrder.LITTLE_ENDIAN );
                    }

                    readHeaderV1( headerByteBuffer );

                    channel.position( 4L + 354L );
                }
                    break;

                case 3: // ver3
                {
                    // The same four-byte buffer is reused for the header length, so it needs the
                    // file's byte order before that int is read from offsets 4 to 7.
                    if( order == 1 )
                    {
                        readBuffer.order( ByteOrder.LITTLE_ENDIAN );
                    }

                    readBuffer.clear();
                    channel.read( readBuffer );
                    readBuffer.flip();

                    // The stored length counts the whole header from offset 0. Subtracting the
                    // eight bytes already read leaves the TLV area: a stored 1024 maps offsets 8
                    // to 1023 as 1016 bytes.
                    int length = readBuffer.getInt() - 8;

                    headerByteBuffer = channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        8L,
                        length );

                    if( order == 1 )
                    {
                        headerByteBuffer.order( ByteOrder.LITTLE_ENDIAN );
                    }

                    readHeaderTLV( headerByteBuffer );

                    // Mapping does not move the channel, which sits at 8 after the two reads, so
                    // adding length puts it at the header end, 1024 in the example above.
                    channel.position( channel.position() + length );
                }
                    break;

                default :
                    throw new IOException(
                        "Invalid flow stream format version (should be 1 or 3): " + streamFormatVersion );
            }
        }

    }

    /**
     * Reads an unsigned short export version and then seven unsigned ints, 30 bytes in all,
     * followed by text. Times are stored in seconds and multiplied by 1000 for Date.
     */
    protected void readHeaderV1( ByteBuffer readBuffer )
        throws IOException
    {
        version = readBuffer.getShort() & 0xFFFF;

        setParameter( VERSION, version );
        setParameter( CAP_START, new Date( ( readBuffer.getInt() & 0xFFFFFFFFL ) * 1000 ) );
        setParameter( CAP_END, new Date( ( readBuffer.getInt() & 0xFFFFFFFFL ) * 1000 ) );
        setParameter( HEADER_FLAGS, readBuffer.getInt() & 0xFFFFFFFFL );
        setParameter( ROT_SCHEDULE, readBuffer.getInt() & 0xFFFFFFFFL );
        setParameter( FLOW_COUNT, readBuffer.getInt() & 0xFFFFFFFFL );
        setParameter( FLOW_LOST, readBuffer.getInt() & 0xFFFFFFFFL );
        setParameter( FLOW_MISORDERED, readBuffer.getInt() & 0xFFFFFFFFL );

        Charset charset = Charset.forName( "UTF-8" );

        // The limit is saved so it can be restored after it is narrowed to cut out the hostname.
        int limit = readBuffer.limit();

        {
            // The 68 bytes after the numeric fields are decoded as the hostname. Decoding consumes
            // them, so the comments start right after.
            readBuffer.limit( readBuffer.position() + 64 + 4 );
            String hostname = charset.decode( readBuffer ).toString();
            setParameter( CAP_HOSTNAME, hostname );
        }

        // Restoring the limit lets the comments take every remaining mapped byte: 354 - 30 - 68 =
        // 256.
        readBuffer.limit( limit );

        {
            String comments = charset.decode( readBuffer ).toString();
            setParameter( COMMENTS, comments );
        }
    }

    /**
     * Walks entries made of a two-byte type and a two-byte length, both read as unsigned. A stored
     * entry's value is decoded, and a skipped one is passed over by moving the position by its
     * length.
     */
    protected void readHeaderTLV( ByteBuffer readBuffer )
        throws IOException
    {
        while( true )
        {
            // Another entry is read only while more than four bytes remain, which is more than a
            // bare type and length.
            if( readBuffer.remaining() <= 4 )
            {
                break;
            }

            int type = readBuffer.getShort() & 0xFFFF;
            int length = readBuffer.getShort() & 0xFFFF;

            switch( type )
            {
                // Null entries consume no value bytes, so a non-empty value under this type
                // shifts later parsing.
                case FT_TLV_NULL:
                    break;
                case FT_TLV_VENDOR:
                    setParameter( VENDOR, readParameter( readBuffer, VENDOR, null, length ) );
                    break;
                case FT_TLV_EX_VER:
                    // Besides being stored as a parameter, the export version goes into the
                    // version field that asReaderImpl uses to pick the record size.
                    version = readParameter( readBuffer, VERSION, null, length );
                    setParameter( VERSION, version );
                    break;
                case FT_TLV_AGG_VER:
                    // The aggregation version is passed over by its length, and the aggregation
                    // method below is consumed as one byte; neither is stored.
                    readBuffer.position( readBuffer.position() + length );
                    break;
                case FT_TLV_AGG_METHOD:
                    readBuffer.get();
                    break;
                case FT_TLV_EXPORTER_IP:
                    setParameter( EXPORTER_IP, readParameter( readBuffer, EXPORTER_IP, null, length ) );
                    break;
                case FT_TLV_HEADER_FLAGS:
                    setParameter( HEADER_FLAGS, readParameter( readBuffer, HEADER_FLAGS, null, length ) );
                    break;
                case FT_TLV_CAP_START:
                    // Capture times are read as a four-byte unsigned count of seconds and scaled
                    // to milliseconds.
                    setParameter( CAP_START, new Date( ( readBuffer.getInt() & 0xFFFFFFFFL ) * 1000 ) );
                    break;
                case FT_TLV_CAP_END:
                    setParameter( CAP_END, new Date( ( readBuffer.getInt() & 0xFFFFFFFFL ) * 1000 ) );
                    break;
                case FT_TLV_ROT_SCHEDULE:
                    setParameter( ROT_SCHEDULE, readParameter( readBuffer, ROT_SCHEDULE, null, length ) );
                    break;
                case FT_TLV_FLOW_COUNT:
                    setParameter( FLOW_COUNT, readParameter( readBuffer, FLOW_COUNT, null, length ) );
                    break;
                case FT_TLV_FLOW_LOST:
                    setParameter( FLOW_LOST, readParameter( readBuffer, FLOW_LOST, null, length ) );
                    break;
                case FT_TLV_FLOW_MISORDERED:
                    setParameter( FLOW_MISORDERED, readParameter( readBuffer, FLOW_MISORDERED, null, length ) );
                    break;
                case FT_TLV_PKT_CORRUPT:
                    setParameter( PKT_CORRUPT, readParameter( readBuffer, PKT_CORRUPT, null, length ) );
                    break;
                case FT_TLV_SEQ_RESET:
                    setParameter( SEQ_RESET, readParameter( readBuffer, SEQ_RESET, null, length ) );
                    break;
                case FT_TLV_CAP_HOSTNAME:
                {
                    Charset charset = Charset.forName( "UTF-8" );
                    // The length includes one trailing byte. For length 6, five bytes are decoded
                    // as text and the get below consumes the sixth.
                    readBuffer.limit( readBuffer.position() + length - 1 );
                    String hostname = charset.decode( readBuffer ).toString();
                    // A mapped buffer's limit starts equal to its capacity, so setting it back to
                    // capacity restores the full TLV area for the entries that follow.
                    readBuffer.limit( readBuffer.capacity() );
                    readBuffer.get();
                    setParameter( CAP_HOSTNAME, hostname );
                    break;
                }
                case FT_TLV_COMMENTS:
                {
                    Charset charset = Charset.forName( "UTF-8" );
                    // Same layout as the hostname: length minus one bytes of text, then one
                    // trailing byte consumed.
                    readBuffer.limit( readBuffer.position() + length - 1 );
                    String comments = charset.decode( readBuffer ).toString();
                    readBuffer.limit( readBuffer.capacity() );
                    readBuffer.get();
                    setParameter( COMMENTS, comments );
                    break;
                }
                default:
                    // Unrecognised types are passed over by their length, so they do not shift the
                    // parsing of later entries.
                    readBuffer.position( readBuffer.position() + length );
                    break;
            }
        }
    }

    @Override
    public FlowToolsLogReader newReader( Map<String, Object> params )
    {
        // Readers can only be made after initialisation; before that the call throws
        // IllegalStateException.
        if( !inited )
        {
            throw new IllegalStateException();
        }

        ByteBuffer buffer;

        // readBufferSize is a multiple of recordSize, so the records the reader allocates cover a
        // full buffer exactly.
        if( compressed )
        {
            buffer = ByteBuffer.allocate( readBufferSize );
        }
        else
        {
            buffer = ByteBuffer.allocateDirect( readBufferSize );
        }

        // Giving the buffer the file's byte order lets the reader and FlowToolsLogRecord use plain
        // getInt and getShort.
        if( order == 1 )
        {
            buffer.order( ByteOrder.LITTLE_ENDIAN );
        }

        return initReader( new FlowToolsLogReader( this, buffer ) );
    }
}
