/*
 * Keeps a running total of traffic amounts per zone for each item. The totals are loaded from the
 * module's monthly log_session table and topped up between loads. tryUpdate decides whether to
 * reload before the totals are read, addZoneTraffic adds new amounts, and getZoneTraffic reads one
 * total. Item entries are created through putIfAbsent, and each entry is locked while its plain
 * HashMap is read or changed.
 */
package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.common.TimeUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ItemZoneTrafficCache implements Serializable {

    private final ConcurrentMap<Integer, ItemZoneTrafficCacheItem> dataMap = new ConcurrentHashMap<Integer, ItemZoneTrafficCacheItem>(200);

    class TrafficAmount {
        int amount;

        public TrafficAmount(int amount) {
            this.amount = amount;
        }
    }

    class ItemZoneTrafficCacheItem {
        /**
         * Zero means the entry has never loaded. Otherwise it holds the time in milliseconds of
         * the last load, or of the last tryUpdate that kept the data.
         */
        long loadTime;
        final Map<Integer, TrafficAmount> zoneMap = new HashMap<Integer, TrafficAmount>(4);

        public void add(Integer zoneId, int amount) {
            ItemZoneTrafficCache.TrafficAmount trafficAmount = zoneMap.get(zoneId);
            if (trafficAmount == null) {
                zoneMap.put(zoneId, new TrafficAmount(amount));
            } else {
                trafficAmount.amount += amount;
            }
        }
    }

    public void addZoneTraffic(Integer itemId, Integer zoneId, int amount) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap == null) {
            ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();
            // If two threads create the same item at once, putIfAbsent keeps the first entry and
            // both threads use it.
            itemMap = dataMap.putIfAbsent(itemId, newItemMap);
            if (itemMap == null) {
                itemMap = newItemMap;
            }
        }
        synchronized (itemMap) {
            itemMap.add(zoneId, amount);
        }
    }

    public Integer getZoneTraffic(Integer itemId, Integer zoneId) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap == null) {
            // Returns null, not zero, when the item or the zone has no data yet.
            return null;
        }
        synchronized (itemMap) {
            TrafficAmount trafficAmount = itemMap.zoneMap.get(zoneId);
            if (trafficAmount == null) {
                return null;
            }
            return trafficAmount.amount;
        }
    }

    /**
     * Если данных нет или они устарели, то загружаем.
     */
    public void tryUpdate(Connection con, int moduleId, int itemId, Calendar time, long zoneTrafficCacheTime) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap == null) {
            ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();
            itemMap = dataMap.putIfAbsent(itemId, newItemMap);
            if (itemMap == null) {
                itemMap = newItemMap;
            }
        }
        synchronized (itemMap) {
            // Reloads when the entry has never loaded, or when more than zoneTrafficCacheTime
            // milliseconds have passed since loadTime. A month change forces a reload as well,
            // because the totals come from a per-month table.
            if ((itemMap.loadTime == 0) || (time.getTimeInMillis() - itemMap.loadTime) > zoneTrafficCacheTime) {
                // данных нет или они устарели
                load(con, moduleId, itemId, time, itemMap);
            } else {
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(itemMap.loadTime);
                if (TimeUtils.monthsDelta(time, calendar) != 0) {
                    load(con, moduleId, itemId, time, itemMap);
                } else {
                    // Keeping the data moves loadTime forward, so staleness counts from the last
                    // call. With a limit of 60000 and a load at 10000, calls at 60000 and 110000
                    // each see a gap of 50000 and never reload.
                    itemMap.loadTime = time.getTimeInMillis();
                }
            }
        }
    }

    private void load(Connection con, int moduleId, int loginId, Calendar time, ItemZoneTrafficCacheItem itemMap) {
        try {
            String tableName = ServerUtils.getModuleMonthTableName("log_session", time.getTime(), moduleId);
            if (!ServerUtils.tableExists(con, tableName)) {
                // A missing table leaves the old totals and loadTime untouched, so a never-loaded
                // entry tries again on the next call.
                return;
            }
            String query = new StringBuilder("SELECT zone, SUM(round_session_time) FROM ")
                    .append(tableName)
                    .append(" WHERE lid=? GROUP BY zone").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, loginId);
            ResultSet rs = ps.executeQuery();
            // Old totals are cleared only after the query has succeeded, then rebuilt from the
            // per-zone sums.
            itemMap.zoneMap.clear();
            while (rs.next()) {
                itemMap.add(rs.getInt(1), rs.getInt(2));
            }
            rs.close();
            ps.close();
            // Reached only when every row was read. Any exception skips it and is only printed.
            itemMap.loadTime = time.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
