/*
 * Worker context that supplies a ConnectionSet for RADIUS workers and appends raw packet bytes to
 * an hourly data log. writeRecord buckets the timestamp by the logger's hourPart, caches the entry
 * map for the current bucket, and asks the logger for a writer for that hour and NAS, which writes
 * the bytes and reports their location in posOut.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLogWriter;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

public class RadiusListenerWorkerContext extends ServerContext
{
    private static final Logger logger = Logger.getLogger( RadiusListenerWorkerContext.class );

    private final RadiusHourlyDataLogger dataLogger;
    /**
     * Long.MIN_VALUE matches no real bucket, so the first writeRecord call always loads
     * hourEntryMap.
     */
    private long currentHourPart = Long.MIN_VALUE;
    private ConcurrentHashMap<Integer, RadiusHourlyDataLogEntry> hourEntryMap;
    /**
     * Weak keys keep a cached writer only while its entry is strongly referenced elsewhere, such
     * as in the current hourEntryMap.
     */
    private final WeakHashMap<RadiusHourlyDataLogEntry, RadiusDataLogWriter> writerMap = new WeakHashMap<RadiusHourlyDataLogEntry, RadiusDataLogWriter>();

    @Deprecated
    public RadiusListenerWorkerContext(Setup setup, int moduleId, RadiusHourlyDataLogger dataLogger)
    {
        // Deprecated form that always opens the connection set with autoCommit false.
        super( setup, ConnectionSet.newInstance(setup, false), moduleId, -1 );
        this.dataLogger = dataLogger;
    }

    public RadiusListenerWorkerContext(Setup setup, int moduleId, boolean autoCommit, RadiusHourlyDataLogger dataLogger)
    {
        super( setup, ConnectionSet.newInstance(setup, autoCommit), moduleId, -1 );
        this.dataLogger = dataLogger;
    }

    /**
     * Записывает данные в лог для nas и возвращает их позицию
     * в posOut.
     *
     * @param now время, по которому определяется час
     * @param data данные для записи с установленными position и limit
     * @param posOut буфер для позиции записанных данных.
     */
    public final void writeRecord(Idable nas, int[] posOut, ByteBuffer data, long now)
    {
        // Without a data logger nothing is written and posOut is left unchanged.
        if ( dataLogger == null )
            return;

        // Rounds down to a multiple of hourPart; with hourPart 600000 and now 7,380,000, 7,380,000
        // / 600,000 = 12 gives 7,200,000. The entry map is fetched again only when this bucket
        // changes.
        Long hourPart = now / dataLogger.hourPart * dataLogger.hourPart;
        if( hourPart != currentHourPart ) {
            hourEntryMap = dataLogger.getForHourPart(hourPart);
            currentHourPart = hourPart;
        }

        // время, округлённое до часа
        long hour = (now / 3600000L * 3600000L);

        // For now = 7,380,000 the hour above is 7,200,000; the writer is chosen from the cached
        // entry map by that hour and the NAS.
        RadiusDataLogWriter writer = dataLogger.getWriter(hourEntryMap, writerMap, hour, nas);
        try {
            writer.writeRecord(data, now, posOut);
        } catch (Exception e) {
            // A write failure is only logged; posOut keeps its previous contents, which are zeros
            // for the fresh arrays the worker passes.
            logger.error("IOException", e);
        }
    }
}
