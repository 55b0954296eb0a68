/*
 * Drives NAT log export from hourly NetFlow v9 data logs. The static export methods parse options,
 * work out a time-zone shift and timestamp format, and build an anonymous NatLogProcessor. Its
 * first NAT template picks either an SE or a Cisco HSL export processor. process lists the hourly
 * logs around the window and feeds every NetFlow v9 chunk through that processor; afterwards
 * export calls flush so buffered events are paired and written, then recycle, then flushes the
 * writer. The instance methods only delegate to the chosen processor.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import seltevo.billing.common.TimeUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogReader;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Recyclable;

/**
 * Обработчик логов NAT данного оборудования.
 */
public abstract class NatLogProcessor
    implements Netflow9Processor, Flushable, Recyclable
{
    /**
     * Created lazily on the first NAT template and reused for all later records, so every later
     * template goes to that first choice.
     */
    private Netflow9Processor processor;

    protected abstract Netflow9Processor newProcessor(boolean se)
        throws IOException;

    @Override
    public void process(
        final ByteBuffer readBuffer,
        final int offset,
        long millis,
        NetFlow9Template template)
        throws Exception
    {
        // Records arriving before any NAT template are dropped; seNatLog is checked before
        // hslNatLog.
        if ( processor == null )
        {
            if ( template.seNatLog )
            {
                processor = newProcessor(true);
            }
            else
            {
                if ( template.hslNatLog )
                {
                    processor = newProcessor(false);
                }
                else
                {
                    return;
                }
            }
        }
        processor.process(readBuffer, offset, millis, template);
    }


    @Override
    public void recycle()
    {
        // instanceof is false for null, so recycle and flush do nothing when no NAT template was
        // ever seen.
        if ( processor instanceof Recyclable )
        {
            ((Recyclable) processor).recycle();
        }
    }


    @Override
    public void flush()
        throws IOException
    {
        if ( processor instanceof Flushable )
        {
            ((Flushable) processor).flush();
        }
    }


    /**
     * Возвращает список часов для выгрузки.
     */
    protected static SortedSet<Calendar> getLogHours(
        Date timeFrom,
        Date timeTo,
        int hourDelta)
    {
        // Example with hourDelta 1: timeFrom 10:25 truncates to 10:00 and moves back to 09:00, and
        // timeTo 11:40 moves to 12:40. The loop then adds hours from 09:00 while TimeUtils.compare
        // at HOUR_OF_DAY does not place them after 12:40.
        SortedSet<Calendar> result = new TreeSet<Calendar>();

        Calendar hour = new GregorianCalendar();
        hour.setTime(timeFrom);
        TimeUtils.clear_MIN_MIL_SEC(hour);

        hour.add(Calendar.HOUR_OF_DAY, -hourDelta);

        final Calendar end = new GregorianCalendar();
        end.setTime(timeTo);
        end.add(Calendar.HOUR_OF_DAY, hourDelta);

        while ( TimeUtils.compare(hour, end, Calendar.HOUR_OF_DAY) <= 0 )
        {
            result.add(hour);

            // Cloning keeps each set element a separate Calendar; advancing hour in place would
            // alter the element just added.
            hour = (Calendar) hour.clone();
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }

        return result;
    }

    /**
     * Обработка данных netflow log данного типа оборудования для указанного
     * flow agent device.
     */
    public static void process(
        ParameterMap setup,
        String directoryKey,
        String directoryValue,
        int sourceId,
        Date timeFrom,
        Date timeTo,
        int logHourDelta,
        Netflow9Processor processor)
    {
        // A non-blank directory replaces the whole setup with Preferences holding only that one
        // key.
        if ( Utils.notBlankString(directoryValue) )
        {
            Preferences prefs = new Preferences();
            prefs.set(directoryKey, directoryValue);

            setup = prefs;
        }

        final SortedSet<Calendar> hours = getLogHours(timeFrom, timeTo, logHourDelta);

        final Iterable<IPHourlyDataLog> hourlyDataLogIterable =
            IPDataLogUtils.newIPHourlyDataLogIterable(setup, directoryKey, sourceId,
                new ArrayList<Calendar>(hours));

        for ( IPHourlyDataLog dataLog : hourlyDataLogIterable )
        {
            FlowReader flowReader;
            // Only NetFlow v9 readers are processed; any other reader type for the hour is
            // skipped.
            while ( ( flowReader = dataLog.nextReader(null, false) ) != null )
            {
                if ( !( flowReader instanceof Netflow9DataLogReader ) )
                {
                    continue;
                }

                final Netflow9DataLogReader reader = (Netflow9DataLogReader) flowReader;

                // processChunk returns false once the reader is exhausted, so the empty body just
                // drains it.
                while ( reader.processChunk(processor) )
                {
                    // nothing
                }
            }
        }
    }


    /**
     * Выгрузка данных netflow log данного типа оборудования для указанного
     * flow agent device.
     */
    public static void export(
        ParameterMap setup,
        String directoryKey,
        String directoryValue,
        int sourceId,
        byte[] extAddress,
        final Set<Integer> extPorts,
        Date timeFrom,
        Date timeTo,
        int logHourDelta,
        String timeZoneName,
        String timestampFormat,
        final Writer writer)
        throws IOException
    {
        final TimeZone timeZone;
        final int timeZoneDelta;

        // The delta is the target zone's raw offset minus the server's; for example, UTC+5 against
        // UTC+3 gives 7_200_000 ms. Raw offsets ignore daylight saving.
        if ( !Utils.isEmptyString(timeZoneName) )
        {
            timeZone = TimeZone.getTimeZone(timeZoneName);

            final TimeZone currentTimeZone = TimeZone.getDefault();
            timeZoneDelta = timeZone.getRawOffset() - currentTimeZone.getRawOffset();
        }
        else
        {
            timeZone = null;
            timeZoneDelta = 0;
        }

        final DateFormat format;
        if ( Utils.isBlankString(timestampFormat) )
        {
            format = null;
        }
        else
        {
            format = new SimpleDateFormat(timestampFormat);
            if ( timeZone != null )
            {
                format.setTimeZone(timeZone);
            }
        }

        // Subtracting the delta turns a wall time given in the requested zone into the server-zone
        // instant; a null bound becomes 0, meaning unbounded.
        final long timeFromMillis = timeFrom != null ? timeFrom.getTime() - timeZoneDelta : 0;
        final long timeToMillis = timeTo != null ? timeTo.getTime() - timeZoneDelta : 0;

        final NatLogProcessor processor = new NatLogProcessor()
        {
            @Override
            protected Netflow9Processor newProcessor(boolean se)
                throws IOException
            {
                return se ? new SeNatLogProcessor.ExportSENatLogProcessor(timeFromMillis, timeToMillis, extAddress, extPorts, writer, format) :
                    new CiscoHslNatLogProcessor.ExportCiscoNatLogProcessor(timeFromMillis, timeToMillis, extAddress, extPorts, writer, format);
            }
        };

        // A negative logHourDelta means the hour margin is chosen automatically.
        if ( logHourDelta < 0 )
        {
            // если произведена фильтрация по времени, значит берем диапазон по старше и младше на час
            if ( extAddress != null )
            {
                // если указан Ext.address, то на два часа
                logHourDelta = 2;
            }
            else
            {
                logHourDelta = 1;
            }
        }

        // The shifted dates are passed on so that hour selection uses the same instants as the
        // record filter.
        process(setup, directoryKey, directoryValue, sourceId, timeFrom != null ? new Date(timeFromMillis) : null,
            timeTo != null ? new Date(timeToMillis) : null, logHourDelta, processor);

        if ( processor instanceof Flushable )
        {
            processor.flush();
        }

        if ( processor instanceof Recyclable )
        {
            processor.recycle();
        }

        writer.flush();
    }

    public static void main(String[] args)
        throws IOException, BGException
    {
        Setup setup = Setup.getSetup();
        export(setup, args);
    }


    protected static void export(ParameterMap setup, String[] args)
            throws IOException, BGException
    {
        int agentDeviceId = 0;
        Date timeFrom = null;
        Date timeTo = null;
        byte[] address = null;
        String fileName = null;
        String timeZone = null;
        String timestampFormat = null;
        String directory = null;
        final Set<Integer> ports = new HashSet<Integer>();
        int logHourDelta = -1;

        // Each argument is tried as a key with the next one as its value. Since i advances by one,
        // values are also tested as keys, unknown keys are ignored, and the last argument is read
        // only as a value.
        for ( int i = 0, size = args.length - 1; i < size; i++ )
        {
            String k = args[i];
            String v = args[i + 1].trim();

            if ( "-s".equals(k) )
            {
                agentDeviceId = Utils.parseInt(v);
            }
            else if ( "-h".equals(k) )
            {
                // For example, an hour string ending in -14 gives timeFrom 14:00:00.000 and timeTo
                // 14:59:59.999 of that day.
                timeFrom = TimeUtils.parseDate(v, "yyyy-MM-dd-HH");

                final Calendar calendar = new GregorianCalendar();
                calendar.setTime(timeFrom);
                calendar.add(Calendar.HOUR_OF_DAY, 1); // next hour
                calendar.add(Calendar.MILLISECOND, -1); // previous millisecond

                timeTo = calendar.getTime();
            }
            else if ( "-tFrom".equals(k) )
            {
                timeFrom = TimeUtils.parseDate(v, "yyyy-MM-dd'T'HH:mm:ss");
            }
            else if ( "-tTo".equals(k) )
            {
                timeTo = TimeUtils.parseDate(v, "yyyy-MM-dd'T'HH:mm:ss");
            }
            else if ( "-a".equals(k) )
            {
                // InetAddress.getByName accepts a literal or a host name; an IPv4 address yields 4
                // bytes.
                address = InetAddress.getByName(v).getAddress();
            }
            else if ( "-p".equals(k) )
            {
                ports.addAll(Utils.toIntegerList(v));
            }
            else if ( "-f".equals(k) )
            {
                fileName = v;
            }
            else if ( "-tFmt".equals(k) )
            {
                timestampFormat = v;
            }
            else if ( "-dir".equals(k) )
            {
                directory = v;
            }
            else if ( "-tZone".equals(k) )
            {
                timeZone = v;
            }
            else if ( "-logHourDelta".equals(k) )
            {
                logHourDelta = Utils.parseInt(v);
            }
        }

        // -dir is required only when no setup is supplied to resolve the data log directory.
        if ( setup == null && Utils.isBlankString(directory) )
        {
            throw new BGException("Parameter -dir (data log directory) must not be empty. For example, -dir data/flow");
        }

        if ( Utils.isBlankString(fileName) )
        {
            throw new BGException("Parameter -f (file name) must not be empty.");
        }

        if ( agentDeviceId <= 0 )
        {
            throw new BGException("Parameter -s (id of flow agent device) must not be empty.");
        }

        if ( timeFrom == null || timeTo == null )
        {
            throw new BGException("Parameter -h (or -tFrom and -tTo) must not be empty.");
        }

        // "datalog.flow.dir" is the setup key under which the data log directory is looked up or
        // overridden.
        export(setup, "datalog.flow.dir", directory, agentDeviceId, address, ports, timeFrom, timeTo, logHourDelta, timeZone,
                timestampFormat, fileName);
    }


    public static void export(ParameterMap setup, String directoryKey, String directory,
            int agentDeviceId, byte[] address, Set<Integer> ports,
            Date timeFrom, Date timeTo, int logHourDelta, String timeZone,
            String timestampFormat, String fileName)
            throws IOException
    {
        final FileWriter fileWriter = new FileWriter(fileName);
        final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter, 65536);

        export(setup, directoryKey, directory, agentDeviceId, address, ports, timeFrom, timeTo, logHourDelta, timeZone,
                timestampFormat, fileWriter);

        bufferedWriter.flush();

        fileWriter.flush();
        fileWriter.close();
    }


    public static void export(ParameterMap setup, String command)
            throws IOException, BGException
    {
        List<String> args = new ArrayList<String>();

        // Splits the command on whitespace while keeping double-quoted spans whole without their
        // quotes: -f "my out.txt" -s 5 yields -f, my out.txt, -s, 5.
        final Matcher m = Pattern.compile("(?:\\A|[\\s]*)(?:(?:\"(.+?)\")|(?:(.+?)))(?:[\\s]|\\z)").matcher(command);

        String k;
        while ( m.find() )
        {
            k = m.group(1);
            if ( k == null )
            {
                k = m.group(2);
            }

            args.add(k);
        }

        // The token list is handed to the argument parser, which enforces the same required
        // options as main.
        export(setup, args.toArray(new String[args.size()]));
    }
}
