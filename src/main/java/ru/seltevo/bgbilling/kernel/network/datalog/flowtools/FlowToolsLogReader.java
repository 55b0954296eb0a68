/*
 * Turns a FlowToolsLog's record bytes into reused FlowToolsLogRecord objects one buffer at a time.
 * Each readChunk refills the buffer, decodes every whole record in it and returns the same
 * FlowArray with its size set, so callers must finish with a chunk before asking for the next.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.flowtools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;

public class FlowToolsLogReader
    extends DataLogReader<FlowToolsLog>
    implements FlowReader
{
    private static final Logger log = Logger.getLogger( FlowToolsLogReader.class );

    protected final int recordSize;
    protected final FlowArray<FlowToolsLogRecord> recordList;

    protected FlowToolsLogReader( FlowToolsLog dataLog, ByteBuffer readBuffer )
    {
        super( dataLog, readBuffer );

        // With the position at capacity, zero bytes remain, so nothing is decoded before the first
        // fill.
        this.readBuffer.position( this.readBuffer.capacity() );

        recordSize = dataLog.recordSize;

        // One record object per record slot in the buffer, created once and overwritten on every
        // chunk.
        int size = this.readBuffer.capacity() / recordSize;

        List<FlowToolsLogRecord> recordList = new ArrayList<>( size );

        for( int i = 0; i < size; i++ )
        {
            recordList.add( new FlowToolsLogRecord() );
        }

        this.recordList = new FlowArray<>( recordList );
    }

    @Override
    public FlowArray<FlowToolsLogRecord> readChunk()
    {
        try
        {
            if( readBuffer( readBuffer ) == -1 )
            {
                return null;
            }
        }
        catch( IOException e )
        {
            log.error( e.getMessage(), e );
            return null;
        }

        int remainingRecordCount = readBuffer.remaining() / recordSize;

        for( int i = 0; i < remainingRecordCount; i++ )
        {
            FlowToolsLogRecord rec = recordList.array[i];

            int position = i * recordSize;

            // Record fields start 16 bytes in. The record's first int is read separately as
            // seconds and scaled to milliseconds.
            rec.fillData( readBuffer, position + 16 );

            rec.milliseconds = ( readBuffer.getInt( position ) & 0xFFFFFFFFL ) * 1000;
        }

        // fillData moves the position, so it is set here to the end of the last whole record. For
        // example, 1000 bytes of 64-byte records give 15 records and position 960, leaving 40
        // bytes.
        readBuffer.position( remainingRecordCount * recordSize );

        recordList.size = remainingRecordCount;

        return recordList;
    }
}
