/*
 * Reads one hour's data-log files one after another. The constructor gets that hour's file list.
 * Each nextReader call closes the current log once it has ended, then opens the next non-empty
 * file through the subclass's newDataLog(File, RandomAccessFile, FileChannel), and wraps a reader
 * taken from it with the subclass's reader method. The index position and the open dataLog are
 * state shared between calls, so files are handed out in list order and are not revisited. When no
 * file is left, reader receives null, while the size, existence and time helpers cover the whole
 * file list.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import seltevo.billing.common.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Класс для чтения данных за час.
 *
 * @param <D> тип данных в логе
 * @param <R> тип читаака данных
 * @param <K> тип считываемых данных
 */
public abstract class HourlyDataLog<D extends ReadableDataLog<? extends R>, R extends DataLogReader<?>, K>
{
    private final static Logger log = Logger.getLogger(HourlyDataLog.class);

    /**
     * Files for the hour in the order HourlyLogFileUtils.getLogFile returns them; nextReader walks
     * the list front to back.
     */
    private final List<File> logs;
    /**
     * Index of the next file to open; it is advanced before the open is tried, so a file that
     * fails or is skipped is not tried again by this object.
     */
    private volatile int position = 0;
    private volatile D dataLog;
    protected final Calendar hour;

    /**
     * Default reader parameters, created on the first nextReader call that passes null and reused
     * by every later such call.
     */
    private Map<String, Object> readerParams;

    /***
     * Возвращает идентификатор log файла по имени файла
     */
    protected static int getDataLogId(File file)
    {
        // Takes the digits between a dot and the .bgdl suffix, so "data.17.bgdl" yields 17; a name
        // without that part yields 0.
        Pattern p = Pattern.compile("\\.([\\d]+)\\.bgdl");  // позволяет найти идентификатор файла любого формата bgdl
        Matcher m = p.matcher(file.getName());
        if (m.find()) {
            return Utils.parseInt(m.group(1));
        }
        return 0;
    }

    public HourlyDataLog(File path, Calendar hour)
    {
        this.logs = HourlyLogFileUtils.getLogFile(path, hour);
        this.hour = hour;
    }

    protected D newDataLog(File file)
        throws IOException
    {
        log.debug("Opening " + file.getAbsolutePath());

        // Reads at most four bytes only to test whether the file has any content; after flip,
        // remaining() is the count actually read.
        ByteBuffer readBuffer = ByteBuffer.wrap(new byte[4]);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        FileChannel channel = raf.getChannel();
        channel.read(readBuffer);
        readBuffer.flip();

        // A zero-length file gives nothing to read, so both handles are closed here and null tells
        // nextReader to move on to the next file.
        if (readBuffer.remaining() == 0) {
            log.warn("Datalog file with size=0 " + file.getAbsolutePath());
            channel.close();
            raf.close();
            return null;
        }

        // Rewinds so the subclass sees the file from its first byte, not from after the probe.
        channel.position(0L);
        return newDataLog(file, raf, channel);
    }

    protected D newDataLog(File file, RandomAccessFile raf, FileChannel channel)
    {
        // Subclasses must override this to build the log, since the single-argument newDataLog
        // hands every non-empty file to it.
        throw new UnsupportedOperationException();
    }

    protected abstract K reader(R r);

    /***
     * Возвращает считыватель, позволяющий читать данные из следующего dataLog файла
     */
    public synchronized K nextReader(Map<String, Object> params, boolean wait)
    {
        // close was finished dataLog
        if (dataLog != null && dataLog.isEnded()) {
            // With wait set, other readers of this log finish before it is closed; an interrupt is
            // only printed and the close still follows.
            if (wait) {
                // ждем завершения иных читателей
                try {
                    dataLog.awaitReadersFinish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                dataLog.close();
                dataLog = null;
            } catch (IOException e) {
                log.error("IOException", e);
            }
        }

        // Also entered when the close above threw, because dataLog then still holds the ended log;
        // it is dropped and the search goes on from position.
        if (dataLog == null || dataLog.isEnded()) {
            dataLog = null;
            while (dataLog == null && logs.size() > position) {
                File file = logs.get(position++);
                try {
                    dataLog = newDataLog(file);
                    if (dataLog != null) {
                        // Switches the log into reading mode before any reader is taken from it.
                        dataLog.asReader();

                        if (dataLog instanceof BGDataLog) {
                            BGDataLog<?> b = (BGDataLog<?>) dataLog;
                            BGDataLog.Finished finished = b.getParameter(BGDataLog.FINISHED);
                            // A BGDataLog whose FINISHED marker is 0 and whose hour equals the
                            // current hour by TimeUtils.compare at HOUR_OF_DAY is closed and
                            // passed over instead of being read.
                            if (finished != null && finished.get() == 0) {
                                Calendar n = new GregorianCalendar();
                                if (TimeUtils.compare(hour, n, Calendar.HOUR_OF_DAY) == 0) {
                                    dataLog.close();
                                    dataLog = null;
                                }
                            }
                        }
                    }
                    else {
                        log.warn("Empty datalog file " + file.getAbsolutePath());
                    }
                }
                catch (Exception e) {
                    // Any failure while opening leaves dataLog null, so the loop goes on to the
                    // next file.
                    dataLog = null;
                    log.error("Error when opening dataLog " + file.getAbsolutePath(), e);
                }
            }
        }

        // Callers passing null all share the same default map object.
        if (params == null) {
            if (readerParams == null) {
                readerParams = new HashMap<String, Object>();
            }
            params = readerParams;
        }

        // If every remaining file was empty, skipped or failed, the subclass's reader gets null.
        return reader((R) (dataLog != null ? dataLog.newReader(params) : null));
    }

    public long length()
    {
        // Sums the sizes of all files for the hour, whether read yet or not.
        long result = 0;
        for (File f: logs) {
            result += f.length();
        }
        return result;
    }

    public D getCurrentDataLog()
    {
        return dataLog;
    }

    public List<File> getLogFiles()
    {
        return logs;
    }

    public long lastModified()
    {
        // Uses the last file in the list; an empty list makes get(-1) throw, so check exists()
        // first.
        return logs.get(logs.size() - 1).lastModified();
    }

    public boolean exists()
    {
        if (logs.size() > 0) {
            return true;
        }
        return false;
    }

    /***
     * Возвращает путь к логам пакета
     */
    protected final static File path(ParameterMap setup, int sourceId, String key)
    {
        // Builds <value of key>/source_<sourceId>/, e.g. "/data" and 5 give "/data/source_5/"
        // where the separator is /.
        StringBuilder path = new StringBuilder(100);
        path.append(setup.get(key, null));
        path.append(File.separator + "source_").append(sourceId); // -- контроллер
        path.append(File.separator);

        return new File(path.toString());
    }

    @Override
    public String toString()
    {
        // position - 1 is the file most recently opened or skipped; before the first nextReader
        // call null is printed instead.
        return getClass().getName() + ": " + TimeUtils.format(hour, "yyyy-MM-dd-HH")
            + " : " + (position > 0 ? logs.get(position - 1) : null);
    }

    public void close()
    {
        // Only the log currently open is closed; files already passed were closed by nextReader.
        if (dataLog != null) {
            try {
                dataLog.close();
            }
            catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public Calendar getHour()
    {
        return hour;
    }

    public long getHourInMillis()
    {
        return getHour(getHour().getTimeInMillis());
    }

    // округление до начала часа
    private final static long getHour(final long millis)
    {
        // Integer division rounds down in epoch milliseconds, e.g. 7,300,000 becomes 2 × 3,600,000
        // = 7,200,000.
        return (millis / (60 * 60 * 1000)) * (60 * 60 * 1000);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Releases the open file if the object is collected without close() having been called.
        close();
        super.finalize();
    }
}
