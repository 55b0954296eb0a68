/*
 * Opens the hourly RADIUS data logs of one source and finds a logged packet by data log id, chunk
 * id and position. Readers come from nextReader one data log at a time. A log with a different id
 * is moved to its end and skipped. The first log whose id matches decides the result, so a later
 * log with the same id is never tried.
 */
package ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLog;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLogReader;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class RadiusHourlyDataLog
    extends HourlyDataLog<ReadableDataLog<? extends DataLogReader<?>>, DataLogReader<?>, RadiusDataLogReader>
{

    public RadiusHourlyDataLog( DefaultServerSetup setup, int sourceId, Calendar hour )
    {
        this( setup, "datalog.radius.dir", sourceId, hour );
    }

    public RadiusHourlyDataLog( DefaultServerSetup setup, String key, int sourceId, Calendar hour )
    {
        super( path( setup, sourceId, key ), hour );
    }

    public RadiusHourlyDataLog( final File path, final Calendar hour )
    {
        super( path, hour );
    }

    @Override
    protected RadiusDataLog newDataLog( File file, RandomAccessFile raf, FileChannel channel )
    {

        // Each file becomes a RadiusDataLog whose id comes from getDataLogId for that file, and
        // that id is what both find methods compare against.
        return new RadiusDataLog( getDataLogId( file ), file, raf, channel );
    }

    @Override
    protected final RadiusDataLogReader reader( DataLogReader<?> r )
    {
        return (RadiusDataLogReader)r;
    }

    /**
     * Continues from _reader when one is given and otherwise starts from the next reader. Returns
     * the reader positioned at the match, or null when no log matches or the matching log lacks
     * that chunk and position.
     */
    public RadiusDataLogReader find( RadiusDataLogReader _reader, int dataLogId, int chunkId, int position )
    {
        RadiusDataLogReader reader = _reader != null? _reader : reader( nextReader( null, false ) );
        while( reader != null )
        {
            if( reader.getDataLog().getId() != dataLogId )
            {
                reader.moveToEnd();
                reader = reader( nextReader( null, false ) );
                continue;
            }

            if( reader.find( chunkId, position ) )
            {
                return reader;
            }
            break;
        }
        return null;
    }

    public RadiusPacket find( int dataLogId, int chunkId, int position )
    {
        RadiusDataLogReader reader;
        while( ( reader = reader( nextReader( null, false ) ) ) != null )
        {
            if( reader.getDataLog().getId() != dataLogId )
            {
                reader.moveToEnd();
                continue;
            }

            if( reader.find( chunkId, position ) )
            {
                // The record's timestamp is read into this array but not returned to the caller.
                long[] millis = new long[1];
                return reader.read( millis );
            }
            break;
        }
        return null;
    }

}
