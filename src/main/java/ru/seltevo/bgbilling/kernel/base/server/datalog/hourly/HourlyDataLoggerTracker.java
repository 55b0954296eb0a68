/*
 * Closes writable hourly logs on a schedule. The constructor starts a fixed-delay check on the
 * given executor that walks the shared slice map, takes out entries whose file time did not change
 * since the previous check and schedules each one's close 2500 ms later. Slices that were empty
 * when visited are then dropped from the map while holding the owner's monitor. scheduleClose lets
 * the logger close a batch of entries with the same delay and wait on the result.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

/***
 * Инструмент позволяющий автоматически закрывать лог файлы, если в них не было изменений.
 *
 */
public class HourlyDataLoggerTracker<E extends HourlyDataLogEntry<?>>
{
    private static final Logger logger = Logger.getLogger(HourlyDataLoggerTracker.class);

    private final ScheduledExecutorService executor;
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>> hourlyMap;
    private final long checkInterval;
    private final long closeDelay;
    /**
     * Object whose monitor is held while empty slices are removed; HourlyDataLogger passes itself
     * here.
     */
    private final Object owner;

    public HourlyDataLoggerTracker(ParameterMap setup, ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>> hourlyMap,
            ScheduledExecutorService executor, Object owner)
    {
        // Every close, single or batch, runs this many milliseconds after it is scheduled.
        closeDelay = 2500;
        this.executor = executor;
        this.hourlyMap = hourlyMap;
        this.owner = owner;
        // Seconds between checks from datalog.check.interval, default 480 (8 minutes); the first
        // check runs one interval after construction.
        checkInterval = setup.getLong("datalog.check.interval", 8 * 60);
        executor.scheduleWithFixedDelay(createDataLogChecker(), checkInterval, checkInterval, TimeUnit.SECONDS);
    }

    /***
     * Возвращает задачу, которая убирает из карты неизменявшиеся логи и планирует их закрытие.
     */
    private Runnable createDataLogChecker()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                logger.info("Checking data log files to close [hours=" + hourlyMap.size() + "]...");
                List<Long> hoursToClear = new ArrayList<Long>();

                Iterator<Map.Entry<Long, ConcurrentHashMap<Integer, E>>> i = hourlyMap.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<Long, ConcurrentHashMap<Integer, E>> entryMap = i.next();
                    ConcurrentHashMap<Integer, E> value = entryMap.getValue();
                    // Only slices already empty when visited are collected; a slice emptied during
                    // this pass is dropped on the next run.
                    if (value.size() == 0) {
                        hoursToClear.add(entryMap.getKey());
                    }

                    Iterator<E> j = value.values().iterator();
                    while (j.hasNext()) {
                        HourlyDataLogEntry<?> e = j.next();
                        // wasModified also stores the new time, so a new entry survives its first
                        // check and is taken out at the first later check that finds no writes.
                        if (!e.wasModified()) {
                            // Removed through the iterator while writers may use the map; a record
                            // arriving later for this source makes getWriter create a new entry.
                            j.remove();
                            logger.info("Remove dataLog file from writers map [" + e.log.getFile().getAbsolutePath() + "]");
                            executor.schedule(createDataLogCloser(e), closeDelay, TimeUnit.MILLISECONDS);
                        }
                    }
                }

                // remove(key, value) deletes only when the slice map equals an empty map, so a
                // slice that gained entries meanwhile is kept; writers hold the owner's monitor from
                // getForHourPart to getWriter, so a slice map being written to is not dropped.
                ConcurrentMap<Long, ConcurrentHashMap<Integer, E>> emptyMap = new ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>>();
                synchronized (owner) {
                    for (Long hour: hoursToClear) {
                        hourlyMap.remove(hour, emptyMap);
                    }
                }
            }
        };
    }

    /***
     * Возвращает задачу для последующего закрытия лога.
     */
    public ScheduledFuture<Boolean> scheduleClose(List<? extends HourlyDataLogEntry<?>> list)
    {
        // The future yields TRUE after every entry in the list has been handled.
        return executor.schedule(createDataLogCloser(list), closeDelay, TimeUnit.MILLISECONDS);
    }

    private Callable<Boolean> createDataLogCloser(final List<? extends HourlyDataLogEntry<?>> list)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Entries are closed in list order; an IOException is logged and the rest are
                // still closed, and TRUE is returned in every case.
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    try {
                        HourlyDataLogEntry<?> e = list.get(i);
                        logger.info("Close dataLog file [" + e.log.getFile().getAbsolutePath() + "]");
                        e.close();
                    }
                    catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                return Boolean.TRUE;
            }
        };
    }

    private Callable<Boolean> createDataLogCloser(final HourlyDataLogEntry<?> e)
    {
        return new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                try {
                    logger.info("Close dataLog file [" + e.log.getFile().getAbsolutePath() + "]");
                    e.close();
                }
                catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }

                return Boolean.TRUE;
            }
        };
    }
}
