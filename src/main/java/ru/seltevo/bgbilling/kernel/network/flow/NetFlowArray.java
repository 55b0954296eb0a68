/*
 * Turns NetFlow version 1, 5 or 7 export packets into a reusable pool of NetFlowRecord objects
 * created once by the constructor. parsePacket decodes a single packet that fills the whole
 * buffer. next decodes a run of packets, each preceded by an 8-byte millisecond timestamp, and
 * appends their flows to consecutive records. Both set size to the number of records filled by the
 * call, and records past size keep data from earlier calls.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class NetFlowArray
    extends FlowArray<NetFlowRecord>
{
    private static final Logger logger = Logger.getLogger( NetFlowArray.class );

    public NetFlowArray( int size )
    {
        super( create( size ) );
    }

    /**
     * Builds size empty records up front so parsing only overwrites their fields. A zero or
     * negative size throws IllegalArgumentException with the value as its message.
     */
    private static final List<NetFlowRecord> create( int size )
    {
        if( size <= 0 )
        {
            throw new IllegalArgumentException( String.valueOf( size ) );
        }

        List<NetFlowRecord> recordList = new ArrayList<>( size );
        for( int i = 0; i < size; i++ )
        {
            NetFlowRecord rec = new NetFlowRecord();
            recordList.add( rec );
        }
        return recordList;
    }

    /**
     * Обработка пакета, полученного извне.
     */
    public final boolean parsePacket( ByteBuffer readBuffer, long millis )
    {
        // Header fields are read at absolute offsets 0 and 2, so the packet must start at index 0
        // of the buffer. The position saved here is restored in finally because fillData moves it.
        int bufferPosition = readBuffer.position();
        try
        {
            int version = 0xffff & readBuffer.getShort( 0 );
            int flowCount = 0xffff & readBuffer.getShort( 2 );

            if( version != 1 && version != 5 && version != 7 )
            {
                logger.error( "Invalid netflow version: " + version );
                // An unknown version empties the result yet still returns true, unlike the length
                // and capacity checks below, which return false.
                this.size = 0;
                return true;
            }

            // Header size and per-flow size by version: 16 and 48 for version 1, 24 and 48 for 5,
            // 24 and 52 for 7.
            int flowsStart; // offset, где начинается блок статистики
            int flowLength;
            switch( version )
            {
                case 5:
                    flowsStart = 24;
                    flowLength = 48;
                    break;
                case 1:
                    flowsStart = 16;
                    flowLength = 48;
                    break;
                case 7:
                    flowsStart = 24;
                    flowLength = 52;
                    break;
                default:
                    logger.error( "Invalid netflow version: " + version );
                    return false;
            }

            // The buffer must hold exactly one packet; on this and the next failure size keeps its
            // previous value. Example: version 5 with 30 flows needs a limit of 24 + 48 * 30 =
            // 1464.
            if( flowsStart + flowLength * flowCount != readBuffer.limit() )
            {
                logger.error( "Corrupted packet length" );
                return false;
            }

            // Rejects packets with more flows than there are preallocated records, rather than
            // indexing past the array.
            if( flowCount > array.length )
            {
                logger.error( "Flow count " + flowCount + " exceeds record array size " + array.length );
                return false;
            }

            int offset = flowsStart;
            for( int j = 0; j < flowCount; j++ )
            {
                NetFlowRecord rec = array[j];
                rec.fillData( readBuffer, offset );
                rec.milliseconds = millis;
                offset += flowLength;
            }
            this.size = flowCount;
        }
        finally
        {
            readBuffer.position( bufferPosition );
        }
        return true;
    }

    /**
     * Парсинг буфера на наличие NetFlow.
     */
    public int next( ByteBuffer readBuffer )
    {
        // Starts at the buffer's position and returns the offset where parsing stopped. An
        // incomplete header or packet at the end sets that offset to the buffer's limit, so those
        // trailing bytes count as consumed. fillData moves the position, and it is not restored
        // here.
        int offset = readBuffer.position();

        int arrayOffset = 0;
        // limit is the index of the last byte, so byte counts below are compared with limit + 1.
        int limit = readBuffer.limit() - 1;

        this.size = 0;

        while( offset < limit )
        {
            // 12 bytes are the 8-byte timestamp plus the version and flow count.
            if( offset + 12 > limit + 1 )
            {
                // неполный заголовок, больше данных для разбора не содержится
                offset = limit + 1;
                break;
            }
            long millis = readBuffer.getLong( offset );
            offset += 8;

            int version = 0xffff & readBuffer.getShort( offset );
            int flowCount = 0xffff & readBuffer.getShort( offset + 2 );
            // An unknown version ends parsing with a RuntimeException after size is set to the
            // records already filled.
            if( version != 1 && version != 5 && version != 7 )
            {
                this.size = arrayOffset;
                if( offset - 20 > 0 )
                {
                    logger.fatal( "1111offset=" + offset );
                    logger.fatal( "1111limit=" + limit );
                    logger.fatal( readBuffer.position() );

                    byte[] b = new byte[72];
                    readBuffer.mark();
                    readBuffer.position( offset - 72 );
                    readBuffer.get( b );

                    logger.fatal( Utils.bytesToHexString( b ) );

                    Arrays.fill( b, (byte) 255 );
                    readBuffer.get( b );
                    logger.fatal( Utils.bytesToHexString( b ) );

                    readBuffer.reset();

                    logger.fatal( this.array[size - 1] );
                    logger.fatal( "" );
                    logger.fatal( this.array[arrayOffset] );
                    logger.fatal( "" );

                    logger.fatal( this.array[arrayOffset - 30] );

                    logger.fatal( this.array[arrayOffset - 5] );
                    logger.fatal( this.array[arrayOffset - 4] );
                    logger.fatal( this.array[arrayOffset - 3] );
                    logger.fatal( this.array[arrayOffset - 2] );
                    logger.fatal( this.array[arrayOffset - 1] );
                }
                throw new RuntimeException();
            }

            int flowsStart; // offset, где начинается блок статистики
            int flowLength;
            switch( version )
            {
                case 5:
                    flowsStart = 24;
                    flowLength = 48;
                    break;
                case 1:
                    flowsStart = 16;
                    flowLength = 48;
                    break;
                // Only version 7 reaches the default, since 1 and 5 have cases and other versions
                // threw above.
                default:
                    flowsStart = 24;
                    flowLength = 52;
                    break;
            }

            offset += flowsStart;

            int length = flowLength * flowCount;

            // Example: buffer limit 100 (limit 99), flows starting at offset 52, one version 5
            // flow of 48 bytes: 52 + 48 - 1 = 99 is not above 99, so it fits.
            if( offset + length - 1 > limit )
            {
                // возможно, неполный пакет
                logger.error( "Corrupted packet at offset: " + ( offset - flowsStart ) + " [flowLength="
                                + flowLength + ", flowCount=" + flowCount + ", limit=" + limit + "]" );
                // больше данных для разбора не содержится
                offset = limit + 1;
                break;
            }

            // Each packet's flows follow those of the previous packet in the array, and all of
            // them get that packet's timestamp.
            int size = arrayOffset + flowCount;
            for( int i = arrayOffset; i < size; i++ )
            {
                NetFlowRecord rec = this.array[i];
                rec.fillData( readBuffer, offset );
                rec.milliseconds = millis;
                offset += flowLength;
            }
            arrayOffset += flowCount;
        }
        this.size = arrayOffset;
        return offset;
    }
}
