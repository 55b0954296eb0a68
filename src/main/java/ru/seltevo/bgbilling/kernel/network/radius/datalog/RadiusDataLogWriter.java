package ru.seltevo.bgbilling.kernel.network.radius.datalog;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogWriter;

/**
 * Writes RADIUS packets into a {@link RadiusDataLog} with {@link #writeRecord}; the coordinates it
 * returns (log id, chunk id, position) are read back by {@link RadiusDataLogReader}.
 */
public class RadiusDataLogWriter
    extends BGDataLogWriter<RadiusDataLog>
{
    /**
     * The writing logic is inherited; this class only binds the writer to RadiusDataLog.
     */
    public RadiusDataLogWriter( RadiusDataLog dataLog )
    {
        super( dataLog );
    }
}
