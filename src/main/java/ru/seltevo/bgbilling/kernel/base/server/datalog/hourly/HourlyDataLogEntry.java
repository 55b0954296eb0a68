/*
 * Creates and owns one data-log file opened for writing. The constructor asks HourlyLogFileUtils
 * for the next file and its id for a source and hour, opens it read-write, lets the subclass's
 * create build the log, copies optional parameters into it and then switches it to writer mode.
 * HourlyDataLoggerTracker polls wasModified to find idle entries and later calls close, which also
 * raises a throttled alarm when disk space runs low.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogWriter;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.WritableDataLog;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

public abstract class HourlyDataLogEntry<T extends DataLog<?> & WritableDataLog<? extends BGDataLogWriter<?>>>
{
    private static final Logger logger = Logger.getLogger(HourlyDataLogEntry.class);

    /**
     * Public so the logger and the tracker reach the file and create writers directly.
     */
    public final T log;
    /**
     * File modification time seen on the previous wasModified call; -1 before any call, so the
     * first call reports true unless the file time is itself -1.
     */
    protected long lastModified = -1L;

    /***
     * @param sourceConfig конфигурация устройства, для которого пишем лог.
     */
    protected HourlyDataLogEntry(ParameterMap setup, String logDirParamName, int sourceId, String sourceConfig,
            String type, Calendar hour, Map<DataLog.Parameter<?>, Object> parameters)
            throws IOException
    {
        // One-element array used as an out parameter: getNextFileToWrite stores the chosen file's
        // id in it.
        int[] idRef = new int[1];
        File file = HourlyLogFileUtils.getNextFileToWrite(setup, logDirParamName, sourceId, hour, idRef);

        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Settings for this log are built from setup and the source's own config text, with "\r\n"
        // passed as the separator.
        ParameterMap params = new Preferences(setup, sourceConfig, "\r\n");

        logger.info("Create dataLog file: " + file.getAbsolutePath());
        // The base create returns null, so a subclass must override it for the parameter copy and
        // asWriter below to work.
        log = create(idRef[0], file, raf, type, params);

        // Extra parameters go in before asWriter, so they are part of the log when writing starts.
        if (parameters != null) {
            for (Map.Entry<DataLog.Parameter<?>, Object> e: parameters.entrySet()) {
                log.getParameterMap().put(e.getKey(), e.getValue());
            }
        }

        log.asWriter();
    }

    protected T create(int id, File file, RandomAccessFile raf, String type, ParameterMap params)
    {
        return null;
    }

    /***
     * Проверка изменялся ли лог.
     * @return true - если лог изменялся.
     */
    public boolean wasModified()
    {
        logger.debug("Last modified: " + log.getFile().lastModified() + " : " + lastModified);

        // Each call stores the current time, so a log left untouched between two calls gives false
        // on the second.
        long m = log.getFile().lastModified();
        boolean result = lastModified != m;
        // устанавливаю новое значение
        lastModified = m;

        return result;
    }

    public void close()
        throws IOException
    {
        // If closing the log throws, the exception propagates and the disk check is skipped.
        log.close();
        try {
            // Threshold is 1 GiB, i.e. 1,073,741,824 bytes free on the volume holding the file.
            if (log.getFile().getUsableSpace() < (1024 * 1024 * 1024)) {
                String key = "data.log.freespace";
                long time = System.currentTimeMillis();
                long waitTime = 10 * 60 * 1000;
                // needAlarmSend is asked with this key and a 600,000 ms (10 minute) window before
                // each alarm is sent.
                if (AlarmSender.needAlarmSend(key, time, waitTime)) {
                    // Free space is reported in megabytes with three decimals, e.g. 524,288,000
                    // bytes prints as 500.000.
                    AlarmErrorMessage message = new AlarmErrorMessage(
                            key,
                            "Слишком мало свободного места на диске",
                            String.format("На диске, на который пишутся файлы логов осталось %.3fМБ", ((double)log.getFile().getUsableSpace())/1024/1024));
                    AlarmSender.sendAlarm(message, time);
                }
            }
        }
        catch (Exception e) {
            // Alarm failures are only logged, so close returns normally once the log itself has
            // closed.
            logger.error(e.getMessage(), e);
        }
    }

    /***
     * Задает значения компрессии данных.
     *
     * @param params параметры настройки из предпочтений
     * @param dataLog лог, для которого назначается компрессия
     * @param key используется для указания типа назначаемой компрессии
     */
    protected void setDefaultCompression(ParameterMap params, DataLog<?> dataLog, String key)
    {
        BGDataLog.Compression compression = new BGDataLog.Compression();
        // Global defaults before per-key settings apply: compression type NONE, level 1, strategy
        // 1.
        compression.type = params.getInt("datalog.compression.type", BGDataLog.Compression.NONE);
        compression.level = params.getInt("datalog.compression.level", 1);
        compression.strategy = params.getInt("datalog.compression.strategy", 1);
        BGDataLog.Buffer buffer = new BGDataLog.Buffer();
        buffer.type = buffer.CHUNKED;
        // Chunk size comes from datalog.<key>.chunk.size, else datalog.chunk.size, else 262,144
        // bytes; with key "flow" the first name tried is datalog.flow.chunk.size.
        buffer.size = params.getInt("datalog." + key + ".chunk.size",
                params.getInt("datalog.chunk.size", 256 * 1024)
        );

        // Name+Prefix.compression....
        compression.type = params.getInt("datalog." + key + ".compression.type", compression.type);
        // Level and strategy follow the same rule as type: the datalog.<key> setting wins,
        // otherwise the global value read above stays.
        compression.level = params.getInt("datalog." + key + ".compression.level", compression.level);
        compression.strategy = params.getInt("datalog." + key + ".compression.strategy", compression.strategy);

        dataLog.setParameter(BGDataLog.BUFFER, buffer);
        dataLog.setParameter(BGDataLog.COMPRESSION, compression);

        // Every log set up here is also given a default Distributed parameter.
        dataLog.setParameter(BGDataLog.DISTRIBUTED, new BGDataLog.Distributed());
    }
}
