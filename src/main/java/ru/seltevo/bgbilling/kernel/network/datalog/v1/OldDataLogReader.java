/*
 * Reads an old-format log of fixed 20-byte records into one reusable FlowArray, one chunk at a
 * time. The constructor marks the buffer as fully read and creates one OldDataLogRecord for each
 * record that fits in the buffer's capacity. readChunk refills the buffer through the base reader
 * when no whole record is left, then fills records in order and stamps each with the start of the
 * log's hour. The same record objects come back on every call, so a caller must finish with one
 * chunk before asking for the next.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.v1;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;

/**
 * Читатель лога старого формата: файл без заголовка из записей по 20 байт
 * (src 4, dst 4, входной интерфейс 2, выходной 2, порт источника 2, порт назначения 2, байты 4).
 * Время записей - начало часа лога.
 */
public class OldDataLogReader
    extends DataLogReader<OldDataLog>
    implements FlowReader
{
    private static final Logger log = Logger.getLogger( OldDataLogReader.class );

    private static final int RECORD_SIZE = 20;

    private final FlowArray<OldDataLogRecord> recordList;

    public OldDataLogReader( OldDataLog dataLog, ByteBuffer buffer )
    {
        super( dataLog, buffer );

        // Position at limit makes remaining() zero, so the first readChunk goes straight to a
        // read.
        readBuffer.position( readBuffer.limit() );

        // For example, a capacity of 65536 gives 3276 records (65536 / 20, rounded down); a buffer
        // under 20 bytes still gets one record, so the array is never empty.
        final int count = Math.max( 1, readBuffer.capacity() / RECORD_SIZE );
        List<OldDataLogRecord> list = new ArrayList<OldDataLogRecord>( count );
        for( int i = 0; i < count; i++ )
        {
            list.add( new OldDataLogRecord() );
        }
        recordList = new FlowArray<OldDataLogRecord>( list );
    }

    @Override
    public FlowArray<OldDataLogRecord> readChunk()
    {
        try
        {
            if( readBuffer.remaining() < RECORD_SIZE )
            {
                // остаток неполной записи переносится в начало следующего чтения
                if( readBuffer.remaining() > 0 )
                {
                    log.warn( "Incomplete record at the end of " + dataLog.getFile() );
                }
                // A base read result of zero or less ends the log with null; an exception from the
                // read is logged and also ends it with null.
                if( readBuffer( readBuffer ) <= 0 )
                {
                    return null;
                }
            }
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            return null;
        }

        // Every record in the chunk gets this same time, because the format stores no time per
        // record.
        final long millis = dataLog.hour.getTimeInMillis();

        int size = 0;
        // The array-length bound caps a chunk at the preallocated count; bytes beyond that stay in
        // the buffer for the next call.
        while( readBuffer.remaining() >= RECORD_SIZE && size < recordList.array.length )
        {
            final int position = readBuffer.position();
            OldDataLogRecord rec = recordList.array[size];
            rec.setMilliseconds( millis );
            rec.fillData( readBuffer );
            // Position is set from the saved start, so the next record begins exactly 20 bytes
            // later whatever fillData consumed.
            readBuffer.position( position + RECORD_SIZE );
            size++;
        }
        // Only the first size entries are valid; size is 0 when a read still leaves fewer than 20
        // bytes.
        recordList.size = size;

        return recordList;
    }
}
