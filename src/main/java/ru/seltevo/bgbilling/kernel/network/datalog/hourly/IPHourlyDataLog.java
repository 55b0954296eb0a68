/*
 * Opens one hourly IP data-log file and picks the class that reads it by checking the first bytes
 * of the file. A file whose header matches BGDataLog.MAGIC is opened as an IPDataLog, and one
 * whose header matches the flow-tools magic is opened as a FlowToolsLog. An empty file yields
 * null. A file whose first eight bytes are zero also yields null and raises an alarm, unless its
 * name looks like log_NN. Every other file is treated as an OldDataLog.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.flowtools.FlowToolsLog;
import ru.seltevo.bgbilling.kernel.network.datalog.v1.OldDataLog;
import ru.seltevo.common.ParameterMap;

/**
 * Переключатель для IP-хранилищ на OldDataLog и IPDataLog.
 * Определяет формат транслируемого файла и предоставляет соответствующие классы работы с ним.
 */
public class IPHourlyDataLog extends HourlyDataLog<ReadableDataLog<? extends DataLogReader<?>>, DataLogReader<?>, FlowReader>
{
    private static final Logger log = Logger.getLogger(IPHourlyDataLog.class);

    public IPHourlyDataLog(ParameterMap setup, int sourceId, Calendar hour)
    {
        // Uses "log.dir" as the setup key for the log directory.
        this(setup, "log.dir", sourceId, hour);
    }

    public IPHourlyDataLog(ParameterMap setup, String key, int sourceId, Calendar hour)
    {
        // The directory comes from the inherited path helper, built from setup, the source id and
        // the key.
        super(path(setup, sourceId, key), hour);
    }

    public IPHourlyDataLog(File path, Calendar hour)
    {
        super(path, hour);
    }

    @Override
    protected ReadableDataLog<? extends DataLogReader<?>> newDataLog(File file) throws IOException
    {
        log.debug("Opening " + file.getAbsolutePath());

        // Only the first 8 bytes are read to sniff the format; a shorter file leaves fewer bytes,
        // so each later absolute getInt/getShort check first makes sure enough bytes are present.
        ByteBuffer readBuffer = ByteBuffer.wrap(new byte[8]);

        // On success the file and channel are handed to the returned log, which then owns them;
        // they are closed here only on the two branches that return null.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        FileChannel channel = raf.getChannel();

        channel.read(readBuffer);
        // After the flip, remaining() equals the number of bytes actually read, from 0 to 8.
        readBuffer.flip();

        // Callers must handle a null result for a zero-length file.
        if (readBuffer.remaining() == 0)
        {
            log.warn("Datalog file with size=0 " + file.getAbsolutePath());
            channel.close();
            raf.close();

            return null;
        }
        else if (readBuffer.remaining() >= 4 && readBuffer.getInt(0) == BGDataLog.MAGIC)
        {
            // The sniffing read moved the channel forward by up to 8 bytes, so it is rewound for
            // the log to read its header from the start.
            channel.position(0);
            return new IPDataLog(0, file, raf, channel);
        }
        else if (readBuffer.remaining() >= 2 && readBuffer.getShort(0) == FlowToolsLog.magic)
        {
            channel.position(0);
            return new FlowToolsLog(file, raf, channel);
        }
        else if (readBuffer.remaining() >= 8 && readBuffer.getInt(0) == 0 && readBuffer.getInt(4) == 0 && !Pattern.matches("^log_\\d\\d$", file.getName()))
        {
            log.warn("Datalog file with header=0x00000000 " + file.getAbsolutePath());

            String key = "collector.datalog.error";
            long time = System.currentTimeMillis();
            try
            {
                // The alarm goes through the needAlarmSend check under a fixed key, with the
                // current time and a 300000 ms (five-minute) interval as arguments.
                if (AlarmSender.needAlarmSend(key, time, 300000L)) {
                    String message = "Обнаружен поврежденный лог-файл. При обработке файл будет пропущен:\n"  + file.getAbsolutePath();
                    AlarmSender.sendAlarm(new AlarmErrorMessage(key, "IPNCollector: обнаружен поврежденный лог-файл", message), time);
                }
            }
            catch (Throwable t)
            {
                // Any failure while alarming is only logged, so the file is still closed and
                // skipped.
                log.error(t.getMessage(), t);
            }

            channel.close();
            raf.close();

            return null;
        }

        // This is the fallback for any unrecognised header, including files of 1 to 7 bytes whose
        // prefix matches neither magic.
        channel.position(0);
        return new OldDataLog(file, raf, channel, hour);
    }

    @Override
    protected final FlowReader reader(DataLogReader<?> r)
    {
        // Throws ClassCastException if the reader does not implement FlowReader.
        return (FlowReader) r;
    }
}
