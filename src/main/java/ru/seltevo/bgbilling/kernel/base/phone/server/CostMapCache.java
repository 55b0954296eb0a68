/*
 * Keeps, per module id, an in-memory copy of every cost map tree and the geographic code tree read
 * from the database. getInstance compares the time the snapshot was built against with the
 * modification time ServerUtils reports for zone_map_ plus the module id, and rebuilds the whole
 * snapshot when they differ or when none is cached. Entries are held through soft references, so
 * the JVM may drop them under memory pressure and the next call reloads. A snapshot's map is
 * filled only in its constructor.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CostMapCache
{
    private static Logger logger = Logger.getLogger( CostMapCache.class );

    /**
     * Pairs a built snapshot with the modification time it was built against, so staleness can be
     * checked without reloading.
     */
    private static class CostMapCacheItem
    {
        final CostMapCache cache;

        final long lastModified;

        public CostMapCacheItem( CostMapCache cache, long lastModified )
        {
            this.cache = cache;
            this.lastModified = lastModified;
        }
    }

    private static final ConcurrentHashMap<Integer, SoftReference<CostMapCacheItem>> cache =
        new ConcurrentHashMap<Integer, SoftReference<CostMapCacheItem>>();

    /**
     * Synchronized on the class, so lookups and reloads for all modules run one at a time. Each
     * call still queries the modification time.
     */
    public static synchronized CostMapCache getInstance( Connection con, int mid )
        throws BGException
    {
        SoftReference<CostMapCacheItem> ref = cache.get( mid );
        CostMapCacheItem item = ref != null ? ref.get() : null;

        Calendar dbModTime = ServerUtils.getLastModificationTime( con, "zone_map_" + mid );
        // Rebuild when nothing is cached, when the soft reference was cleared, or when the
        // database reports a different time. Example: stored 1000, reported 2000 triggers a
        // reload. A null reported time keeps an existing snapshot.
        if( item == null ||
            ( dbModTime != null && dbModTime.getTimeInMillis() != item.lastModified ) )
        {
            item = null;
            ref = null;

            cache.remove( mid );

            logger.info( "(Re)loading costMap cache and geo codes for mid " + mid );

            // A missing modification time is stored as 0, so any later non-null time forces a
            // rebuild.
            item = new CostMapCacheItem( new CostMapCache( con, mid ), dbModTime != null ? dbModTime.getTimeInMillis() : 0 );
            cache.put( mid, new SoftReference<CostMapCacheItem>( item ) );
        }

        return item.cache;
    }


    private final Map<Integer, CostMapItem> costMaps;

    private final GeographicCode geographicCode;

    private CostMapCache( Connection con, int mid )
        throws BGException
    {
        costMaps = new HashMap<Integer, CostMapItem>();

        CostMapManager cmm = new CostMapManager( con, mid );
        List<CostMap> costMapList = cmm.list();
        for( CostMap costMap: costMapList )
        {
            costMaps.put( costMap.getId(), cmm.getTree( costMap.getId(), false ) );
        }

        GeographicCodeManager gcm = new GeographicCodeManager( con, mid );
        geographicCode = gcm.getTree( false );
    }

    /**
     * Returns null for a cost map id not present when the snapshot was built.
     */
    public CostMapItem getTree( int costMapId )
        throws BGException
    {
        return costMaps.get( costMapId );
    }

    public GeographicCode getGeographicCode()
    {
        return geographicCode;
    }
}
