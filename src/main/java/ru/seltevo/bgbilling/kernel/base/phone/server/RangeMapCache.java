/*
 * Caches range map items per module and per calendar month, and answers whether a number matches
 * any item of a given range map. getInstance turns the requested time into a month key, then looks
 * up the snapshot for that key. It reloads every range map's items for that date when the snapshot
 * is absent, has been reclaimed, or differs from the modification time reported for zone_map_ plus
 * the module id. The per-module map is held strongly and the monthly snapshots softly, so the JVM
 * may drop snapshots and they are rebuilt on demand.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;

public class RangeMapCache
{
    private static final Logger logger = Logger.getLogger( RangeMapCache.class );

    private final Map<Integer, List<RangeMapItem>> map;

    /**
     * Keeps the given map itself rather than a copy, so later changes by the caller show through.
     */
    public RangeMapCache( Map<Integer, List<RangeMapItem>> map )
    {
        this.map = map;
    }

    /**
     * Returns null for a range map id that was not loaded.
     */
    public List<RangeMapItem> getList( Integer rangeMapId )
    {
        return map.get( rangeMapId );
    }

    /**
     * Linear scan that returns true on the first item whose matches accepts the number. Returns
     * false for an unknown id or an empty list.
     */
    public boolean contains( Integer rangeMapId, String number )
    {
        List<RangeMapItem> list = map.get( rangeMapId );
        if( list == null )
            return false;

        for( int i = 0, size = list.size(); i < size; i++ )
        {
            RangeMapItem item = list.get( i );
            if( item.matches( number ) )
                return true;
        }
        return false;
    }

    private static class RangeMapCacheItem
    {
        final RangeMapCache cache;

        final long lastModified;

        public RangeMapCacheItem( RangeMapCache cache, long lastModified )
        {
            this.cache = cache;
            this.lastModified = lastModified;
        }
    }

    private static final ConcurrentMap<Integer, ConcurrentReferenceHashMap<Long, RangeMapCacheItem>> cache =
        new ConcurrentHashMap<Integer, ConcurrentReferenceHashMap<Long, RangeMapCacheItem>>();

    public static RangeMapCache getInstance( Connection con, int moduleId, Calendar hour )
        throws BGException
    {
        ConcurrentReferenceHashMap<Long, RangeMapCacheItem> map = cache.get( moduleId );
        // putIfAbsent settles a race when two threads create the module map at once: the loser
        // adopts the winner's map, so all threads share one.
        if( map == null )
        {
            ConcurrentReferenceHashMap<Long, RangeMapCacheItem> newMap =
                new ConcurrentReferenceHashMap<Long, RangeMapCacheItem>(
                    ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.SOFT );

            map = cache.putIfAbsent( moduleId, newMap );
            if( map == null )
                map = newMap;
        }

        // Cloned so the truncation below does not change the caller's Calendar.
        hour = (Calendar) hour.clone();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( hour );
        // Together with the clearing above, every time in one month maps to the same key. Example:
        // 17 March 14:35 and 30 March 09:00 both become the first of March, so they share one
        // load.
        hour.set( Calendar.DAY_OF_MONTH, 1 );
        Long dateMillis = hour.getTimeInMillis();

        RangeMapCacheItem item = map.get( dateMillis );

        // There is no lock here, so concurrent callers may each rebuild the same key, and the last
        // put is the one kept.
        Calendar dbModTime = ServerUtils.getLastModificationTime( con, "zone_map_" + moduleId );
        if( item == null ||
            ( dbModTime != null && dbModTime.getTimeInMillis() != item.lastModified ) )
        {
            item = null;

            map.remove( dateMillis );

            logger.info( "(Re)loading costMap cache and geo codes for mid " + moduleId );

            RangeMapDao rangeMapDao = new RangeMapDao( con, moduleId );

            // Items are read as of the first day of the month, and that state is used for every
            // hour of the month.
            Date date =  hour.getTime();

            Map<Integer, List<RangeMapItem>> rangeMaps = new HashMap<Integer, List<RangeMapItem>>();
            for( RangeMap rangeMap : rangeMapDao.list() )
            {
                rangeMaps.put( rangeMap.getId(), rangeMapDao.listItems( rangeMap.getId(), date ) );
            }

            // A missing modification time is stored as 0, so any later non-null time forces a
            // rebuild.
            item = new RangeMapCacheItem( new RangeMapCache( rangeMaps ), dbModTime != null ? dbModTime.getTimeInMillis() : 0 );
            map.put( dateMillis, item );
        }

        return item.cache;
    }
}
