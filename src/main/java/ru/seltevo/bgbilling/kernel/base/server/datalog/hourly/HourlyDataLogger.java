/*
 * Routes incoming records to per-source hourly log files and hands idle or flushed files to a
 * tracker for closing. Records are filed in map first by the start of their hour part, a slice of
 * datalog.hourPart minutes, then by source id. The first record for a slice and source creates an
 * entry through the subclass's newEntry, and a cached writer per entry appends the data. flush and
 * flushHourPart empty chosen slices under lock and have HourlyDataLoggerTracker close the
 * collected entries after a delay, while the tracker's periodic check also closes entries whose
 * files stopped changing.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogWriter;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.WritableDataLog;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.concurrent.FutureResult;
import ru.seltevo.common.model.Idable;

/***
 * Реализует логику по писателя записью данных в логи.
 * @param <W> тип писателя данных
 * @param <T> тип лога
 * @param <E> тип записи данных лога. Содержит ссылку на лог и данные, которые позволяют понять, что лог меняется
 */
public abstract class HourlyDataLogger<W extends BGDataLogWriter<?>, T extends DataLog<?> & WritableDataLog<W>, E extends HourlyDataLogEntry<T>>
{
    private static final Logger logger = Logger.getLogger(HourlyDataLogger.class);

    /**
     * Makes entry creation in getWriter and the snapshot-and-clear in the flush methods mutually
     * exclusive.
     */
    protected final ReentrantLock lock = new ReentrantLock();
    protected ParameterMap setup;

    /**
     * Slice length in ms; the default of 20 minutes gives 1,200,000. It must be positive, and
     * flush(hour) only finds every slice when it divides an hour evenly.
     */
    public final long hourPart;

    /**
     * Slice start millis to source id to open entry; shared with the tracker, which removes idle
     * entries and empty slices from it.
     */
    protected final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>> map
            = new ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>>();

    private final HourlyDataLoggerTracker<E> tracker;

    public HourlyDataLogger(ParameterMap setup, ScheduledExecutorService executor)
    {
        this.setup = setup;
        hourPart = TimeUnit.MINUTES.toMillis(setup.getLong("datalog.hourPart", 20));
        tracker = new HourlyDataLoggerTracker<E>(setup, map, executor, this);

        // выполняем флаш при останове системы, собираем все.
        Shutdown.addShutdownHook(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Flushes every slice and blocks until the scheduled closes have run, so files
                    // are closed before shutdown goes on.
                    flush(null).get(); // в ожидании завершения
                }
                catch (InterruptedException e) {
                    logger.error("InterruptedException", e);
                }
                catch (ExecutionException e) {
                    logger.error("ExecutionException", e);
                }
            }
        });
    }

    public ConcurrentHashMap<Integer, E> getForHour(Long hour)
    {
        // Passes the value on unchanged, so it is looked up as a slice key; an hour start finds
        // only that hour's first slice.
        return getForHourPart(hour);
    }

    public ConcurrentHashMap<Integer, E> getForHourPart(Long hourPart)
    {
        ConcurrentHashMap<Integer, E> mapEntry = map.get(hourPart);
        if (mapEntry == null) {
            ConcurrentHashMap<Integer, E> newMapEntry = new ConcurrentHashMap<Integer, E>();
            // putIfAbsent settles a race between threads creating the same slice: the loser takes
            // the winner's map and drops its own.
            mapEntry = map.putIfAbsent(hourPart, newMapEntry);
            if (mapEntry == null) {
                mapEntry = newMapEntry;
            }
        }
        return mapEntry;
    }

    public final Long getHourPart(long millis)
    {
        // Rounds down to a slice start, e.g. with 20-minute slices 3,700,000 ms gives 3 ×
        // 1,200,000 = 3,600,000.
        return (millis / hourPart) * hourPart;
    }

    protected abstract E newEntry(ParameterMap setup, Idable source, Calendar hour) throws IOException;

    public W getWriter(ConcurrentHashMap<Integer, E> mapEntry, WeakHashMap<E, W> writerMap, long hour,
            Idable source)
    {
        E e = mapEntry.get(source.getId());
        if (e == null) {
            lock.lock();
            try {
                // Checked again under the lock because another thread may have created the entry
                // after the first, unlocked check.
                if ((e = mapEntry.get(source.getId())) == null) {
                    logger.debug("Create log file...");

                    Calendar c = new GregorianCalendar();
                    // The entry is created with the hour start, not the slice start, so newEntry
                    // sees the hour the record belongs to.
                    c.setTimeInMillis(hour);

                    E newE = newEntry(setup, source, c);
                    e = mapEntry.putIfAbsent(source.getId(), newE);
                    if (e == null) {
                        e = newE;
                    }
                    else {
                        // The duplicate's file is closed at once and the entry already in the map
                        // is used.
                        newE.log.close();
                    }
                }
            }
            catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
            finally {
                lock.unlock();
            }
        }

        // One writer is created per entry in this cache; the entry is held weakly as the key, so
        // an entry dropped from map and closed can be collected.
        W result = writerMap.get(e);
        if (result == null) {
            writerMap.put(e, result = e.log.newWriter(null));
        }

        return result;
    }

    public Future<Boolean> flushHourPart(Long hourPart)
    {
        logger.debug("Flush data...");
        List<E> list = new ArrayList<E>();
        lock.lock();
        try {
            // Null means every slice; in both branches the slice maps are emptied but their keys
            // stay until the tracker removes them.
            if (hourPart == null) {
                for (ConcurrentHashMap<Integer, E> mapEntry: map.values()) {
                    list.addAll(mapEntry.values());
                    mapEntry.clear();
                }
            }
            else {
                ConcurrentHashMap<Integer, E> mapEntry = map.get(hourPart);
                if (mapEntry != null) {
                    list.addAll(mapEntry.values());
                    mapEntry.clear();
                }
            }
        }
        finally {
            lock.unlock();
        }

        if (list.size() > 0) {
            // Closing runs on the tracker's executor after its delay; the returned future
            // completes once all collected entries have been handled.
            return tracker.scheduleClose(list);
        }

        // Nothing to close, so an already completed TRUE result is returned.
        FutureResult<Boolean> result = new FutureResult<Boolean>();
        result.set(Boolean.TRUE);

        return result;
    }

    /***
     * Выполняет сбор всех файлов
     *
     * @param hour
     */
    public Future<Boolean> flush(Long hour)
    {
        logger.debug("Flush data...");
        List<E> list = new ArrayList<E>();
        lock.lock();
        try {
            if (hour != null) {
                // Visits hour, hour + hourPart and so on below hour + 3,600,000; with 20-minute
                // slices and hour start H that is H, H + 1,200,000 and H + 2,400,000.
                long nextHour = hour + (60 * 60 * 1000);
                while (hour < nextHour) {
                    ConcurrentHashMap<Integer, E> mapEntry = map.get(hour);
                    if (mapEntry != null) {
                        list.addAll(mapEntry.values());
                        mapEntry.clear();
                    }
                    hour += hourPart;
                }
            }
            else {
                for (ConcurrentHashMap<Integer, E> mapEntry: map.values()) {
                    list.addAll(mapEntry.values());
                    mapEntry.clear();
                }
            }
        }
        finally {
            lock.unlock();
        }

        if (list.size() > 0) {
            return tracker.scheduleClose(list);
        }

        FutureResult<Boolean> result = new FutureResult<Boolean>();
        result.set(Boolean.TRUE);

        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        int num = 0;
        // Counts entries over all slices, i.e. files currently held open for writing.
        for (Map.Entry<Long, ConcurrentHashMap<Integer, E>> e: map.entrySet()) {
            num += e.getValue().size();
        }

        sb.append(" [files: " + num + "]");

        return sb.toString();
    }

    /**
     * writeRecord caches the slice it last used and that slice's map, so records that stay in one
     * slice skip the lookup in map.
     */
    private long currentHourPart = Long.MIN_VALUE;
    private ConcurrentHashMap<Integer, E> hourEntryMap;
    /**
     * Writer cache used only by writeRecord, so its monitor guards it.
     */
    private final WeakHashMap<E, W> writerMap = new WeakHashMap<E, W>();

    /**
     * The whole method holds this object's monitor, the same one the tracker takes before removing
     * empty slices.
     */
    public synchronized void writeRecord(Idable agentDevice, int[] positions, ByteBuffer data, long now)
    {
        // TODO -- Узкое место при одновременном сборе данных от всех контроллеров
        // Нужно оптимизировать ---- Заменить синхронизацию при выполнении записи
        Long hourPart = getHourPart(now);
        // The Long.MIN_VALUE start makes the first call load a slice map.
        if (hourPart != currentHourPart) {
            hourEntryMap = getForHourPart(hourPart);
            currentHourPart = hourPart;
        }

        // Start of the hour in epoch ms, passed on for creating new entries; e.g. now = 7,300,000
        // gives 7,200,000.
        long hour = (now / (60 * 60 * 1000)) * (60 * 60 * 1000);
        W writer = getWriter(hourEntryMap, writerMap, hour, agentDevice);
        try {
            // Write failures are logged, not thrown, so one bad record does not reach the caller.
            writer.writeRecord(data, now, positions);
        } catch (Exception e) {
            logger.error("IOException", e);
        }
    }
}
