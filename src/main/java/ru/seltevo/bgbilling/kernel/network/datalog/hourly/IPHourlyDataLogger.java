/*
 * Opens a new hourly IPDataLog entry for a traffic source, using the source's id, config and type
 * name with the "log.dir" directory key.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import seltevo.billing.server.load.bean.Source;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;

import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

public class IPHourlyDataLogger extends HourlyDataLogger<IPDataLogWriter, IPDataLog, IPHourlyDataLogEntry>
{
    public IPHourlyDataLogger(ParameterMap setup, ScheduledExecutorService executor)
    {
        super(setup, executor);
    }

    @Override
    protected IPHourlyDataLogEntry newEntry(ParameterMap setup, Idable _source, Calendar hour) throws IOException
    {
        // The source must be a Source; any other Idable throws ClassCastException.
        final Source source = (Source) _source;
        String type = Source.typeToName(source.getType());
        // A null parameter map is passed, and the type name picks the buffer and compression
        // settings in IPHourlyDataLogEntry.
        return new IPHourlyDataLogEntry(setup, "log.dir", source.getId(), source.getConfig(), type, hour, null);
    }
}
