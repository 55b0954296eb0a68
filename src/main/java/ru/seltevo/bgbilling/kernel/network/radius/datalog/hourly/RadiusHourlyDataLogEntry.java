/*
 * Provides one hour's RADIUS data log within the hourly log scheme. The constructor passes setup,
 * source and hour to the base entry, and the base calls create to build the log for the opened
 * file. create sets chunked buffering, compression and distribution from parameter keys. Each
 * RADIUS-specific key falls back to the general datalog key and then to a built-in default.
 */
package ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLog;
import ru.seltevo.common.ParameterMap;

public class RadiusHourlyDataLogEntry
    extends HourlyDataLogEntry<RadiusDataLog>
{
    public RadiusHourlyDataLogEntry( ParameterMap setup, String logDirParamName, int sourceId, String sourceConfig, String type,
                                     Calendar hour )
        throws IOException
    {
        super( setup, logDirParamName, sourceId, sourceConfig, type, hour, null );
    }

    /**
     * Chunked log (key datalog.radius.chunk.size, else datalog.chunk.size, 524288 bytes), compressed
     * after datalog.radius.compression.*, else datalog.compression.* (zlib level 5 by default).
     */
    @Override
    protected RadiusDataLog create( int id, File file, RandomAccessFile raf, String type, ParameterMap params )
    {
        RadiusDataLog dataLog = new RadiusDataLog( id, file, raf, raf.getChannel() );

        BGDataLog.Compression compression = new BGDataLog.Compression();
        compression.type = params.getInt( "datalog.radius.compression.type", params.getInt( "datalog.compression.type", 1 ) );
        // The default level depends on the chosen type: 3 for type 3, otherwise 5. The default
        // strategy is 1 for type 1, otherwise 0. With no keys set, this gives type 1, level 5 and
        // strategy 1.
        compression.level = params.getInt( "datalog.radius.compression.level", params.getInt( "datalog.compression.level", compression.type == 3 ? 3 : 5 ) );
        compression.strategy = params.getInt( "datalog.radius.compression.strategy", params.getInt( "datalog.compression.strategy", compression.type == 1 ? 1 : 0 ) );

        BGDataLog.Buffer buffer = new BGDataLog.Buffer();
        buffer.type = buffer.CHUNKED;
        buffer.size = params.getInt( "datalog.radius.chunk.size", params.getInt( "datalog.chunk.size", 524288 ) );

        // All parameters are set on the new log before it is returned, so the base entry receives
        // it fully configured.
        dataLog.setParameter( BGDataLog.BUFFER, buffer );
        dataLog.setParameter( BGDataLog.COMPRESSION, compression );
        dataLog.setParameter( BGDataLog.DISTRIBUTED, new BGDataLog.Distributed() );

        return dataLog;
    }
}
