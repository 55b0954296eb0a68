/*
 * Creates the IPDataLog for a new hourly entry and sets its buffer, log-type, compression and
 * distributed parameters from the source type. Compression starts from the general
 * datalog.compression.* keys, and the level and strategy defaults depend on the chosen compression
 * type. The flow types then apply datalog.flow.* overrides and snmp applies datalog.snmp.*
 * overrides, each falling back to the general values. sflow, netflow9 and every other type get
 * chunked buffers, while snmp gets an unchunked buffer trimmed to a whole number of records.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.common.ParameterMap;

public class IPHourlyDataLogEntry extends HourlyDataLogEntry<IPDataLog>
{
    public IPHourlyDataLogEntry(ParameterMap setup, String logDirParamName, int sourceId, String sourceConfig, String type,
            Calendar hour, Map<DataLog.Parameter<?>, Object> parameters) throws IOException
    {
        // The parameters map is passed through unchanged; IPHourlyDataLogger passes null here.
        super(setup, logDirParamName, sourceId, sourceConfig, type, hour, parameters);
    }

    @Override
    protected IPDataLog create(int id, File file, RandomAccessFile raf, String type, ParameterMap params)
    {
        // The log wraps the same RandomAccessFile and its channel.
        IPDataLog dataLog = new IPDataLog(id, file, raf, raf.getChannel());

        IPDataLog.IPDataLogType logType = new IPDataLog.IPDataLogType();
        // Subtype and version stay 0 for every type except snmp.
        logType.logSubType = 0;
        logType.logSubTypeVersion = 0;

        BGDataLog.Compression compression = new BGDataLog.Compression();
        compression.type = params.getInt("datalog.compression.type", 1);
        int defaultLevel;
        int defaultStrategy;
        // Example: type 1 gives level 5 and strategy 1, type 3 gives level 3 and strategy 0, and
        // any other type, such as 2, gives level 5 and strategy 0. Explicit level and strategy
        // keys still win over these defaults.
        switch (compression.type)
        {
            case 1:
                defaultLevel = 5;
                defaultStrategy = 1;
                break;

            case 3:
                defaultLevel = 3;
                defaultStrategy = 0;
                break;

            default:
                defaultLevel = 5;
                defaultStrategy = 0;
        }

        compression.level = params.getInt("datalog.compression.level", defaultLevel);
        compression.strategy = params.getInt("datalog.compression.strategy", defaultStrategy);

        BGDataLog.Buffer buffer = new BGDataLog.Buffer();
        // Only exact names match here, so a null or unknown type falls through to the final else
        // branch.
        if ("sflow".equals(type))
        {
            logType.logType = 2;
            buffer.type = buffer.CHUNKED;
            // Lookup order is datalog.flow.chunk.size, then datalog.chunk.size, then 524288 bytes.
            buffer.size = params.getInt("datalog.flow.chunk.size", params.getInt("datalog.chunk.size",
                524288));

            // A flow-specific key replaces the general compression value only when it is present.
            compression.type = params.getInt("datalog.flow.compression.type", compression.type);
            compression.level = params.getInt("datalog.flow.compression.level", compression.level);
            compression.strategy = params.getInt("datalog.flow.compression.strategy", compression.strategy);
        }
        else if ("snmp".equals(type))
        {
            logType.logType = 3;
            logType.logSubType = 1;
            logType.logSubTypeVersion = 1;

            buffer.type = buffer.NONE;
            // Lookup order is datalog.snmp.buffer.size, then datalog.buffer.size, then 2048.
            buffer.size = params.getInt("datalog.snmp.buffer.size", params.getInt("datalog.buffer.size",
                2048));
            // размер буфера должен делиться на размер записи без остатка
            buffer.size = buffer.size - (buffer.size % 76);

            compression.type = params.getInt("datalog.snmp.compression.type", compression.type);
            compression.level = params.getInt("datalog.snmp.compression.level", compression.level);
            compression.strategy = params.getInt("datalog.snmp.compression.strategy", compression.strategy);
        }
        else if ("netflow9".equals(type))
        {
            // Uses the same chunk and compression keys as sflow, with log type 4.
            logType.logType = 4;

            buffer.type = buffer.CHUNKED;
            buffer.size = params.getInt("datalog.flow.chunk.size", params.getInt("datalog.chunk.size",
                524288));

            compression.type = params.getInt("datalog.flow.compression.type", compression.type);
            compression.level = params.getInt("datalog.flow.compression.level", compression.level);
            compression.strategy = params.getInt("datalog.flow.compression.strategy", compression.strategy);
        }
        else
        {
            // Any other type name, including null, is written as log type 1 with the flow
            // settings.
            logType.logType = 1;

            buffer.type = buffer.CHUNKED;
            buffer.size = params.getInt("datalog.flow.chunk.size", params.getInt("datalog.chunk.size",
                524288));

            compression.type = params.getInt("datalog.flow.compression.type", compression.type);
            compression.level = params.getInt("datalog.flow.compression.level", compression.level);
            compression.strategy = params.getInt("datalog.flow.compression.strategy", compression.strategy);
        }

        dataLog.setParameter(IPDataLog.BUFFER, buffer);
        dataLog.setParameter(IPDataLog.IP_DATALOG_TYPE, logType);
        dataLog.setParameter(IPDataLog.COMPRESSION, compression);
        // Distributed is set to a freshly built default instance.
        dataLog.setParameter(IPDataLog.DISTRIBUTED, new BGDataLog.Distributed());

        return dataLog;
    }
}
