/*
 * Binds a data log of RADIUS packets to its file and channel under the RADIUS log type, and hands
 * out readers and writers over it through the base class's initReader and initWriter.
 */
package ru.seltevo.bgbilling.kernel.network.radius.datalog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.WritableDataLog;

/**
 * Data log of RADIUS packets: each record is the time (8 bytes) and the raw packet.
 */
public class RadiusDataLog
    extends BGDataLog<RadiusDataLog>
    implements ReadableDataLog<RadiusDataLogReader>, WritableDataLog<RadiusDataLogWriter>
{
    /**
     * Type code passed to the base class for every log of this kind.
     */
    public static final int DATALOG_TYPE_RADIUS = 2;

    public RadiusDataLog( int id, File file, RandomAccessFile raf, FileChannel channel )
    {
        super( id, file, raf, channel, DATALOG_TYPE_RADIUS );
    }

    @Override
    public synchronized RadiusDataLogReader newReader( Map<String, Object> params )
    {
        // Both factories need the base class to have set inited; until then they throw
        // IllegalStateException.
        if( !inited )
            throw new IllegalStateException();

        return initReader( new RadiusDataLogReader( this ) );
    }

    @Override
    public RadiusDataLogWriter newWriter( Map<String, Object> params )
    {
        if( !inited )
            throw new IllegalStateException();

        return initWriter( new RadiusDataLogWriter( this ) );
    }
}
