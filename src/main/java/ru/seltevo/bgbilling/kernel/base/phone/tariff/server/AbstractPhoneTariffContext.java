/*
 * Caches the per-module data that phone tariff nodes need while pricing calls for one hour. The
 * constructor fixes the hour and loads the zone/destination finder and cost map cache for the
 * module. The per-operator tree cache and the per-(cid, itemId) tree-set cache start empty and
 * fill on demand. Both caches use putIfAbsent, so threads that race on the same key all receive
 * the instance that was stored first. Each subscriber tree set is loaded for the day containing
 * the context's hour.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import java.math.MathContext;
import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSetDao;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeCache;

public class AbstractPhoneTariffContext
        extends TariffContext
{
    // module id
    final int moduleId;

    // кэш трафика по зонам
    final ItemZoneTrafficCache itemZoneTrafficCache;

    // определение зоны и направления
    final ZoneDestFinder zoneDestFinder;

    // кеш расчетной базы
    final CostMapCache costMapCache;

    // текущий час
    private final Calendar hour;


    // кэш деревьев тарификации услуг в разрезе (cid, itemId)
    private final ConcurrentMap<Long, TariffModuleTreeSet> pointTreeMap = new ConcurrentHashMap<>();

    // кэш деревьев оператора
    private final ConcurrentMap<Integer, TariffModuleTree> operTariffMap = new ConcurrentHashMap<>();


    /**
     * The given hour is kept and reused by every getTariffList call, so one context serves one
     * hour only.
     */
    public AbstractPhoneTariffContext(Connection con, int moduleId, Calendar hour, ItemZoneTrafficCache itemZoneTrafficCache)
            throws BGException
    {
        // Decimal arithmetic for this context uses DECIMAL64 precision, and the base date is the
        // hour's instant.
        super(MathContext.DECIMAL64, hour.getTime());
        this.moduleId = moduleId;
        this.hour = hour;
        this.itemZoneTrafficCache = itemZoneTrafficCache;
        zoneDestFinder = ZoneDestFinder.getZoneFinder(con, moduleId);
        costMapCache = CostMapCache.getInstance(con, moduleId);
    }

    public CostMapCache getCostMapCache()
    {
        return costMapCache;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public TariffModuleTree getOperTariffTree(Connection con, Integer treeId)
    {
        // Reads the cache first, so the shared tree cache and connection are touched only on the
        // first request for a treeId.
        TariffModuleTree tree = operTariffMap.get(treeId);

        if (tree == null) {
            // A null reference means the tree is unknown. In that case the method returns null and
            // caches nothing, so the next call tries again.
            AtomicReference<TariffModuleTree> newTreeRef = TariffTreeCache.getInstance().getModuleTree(con, treeId, moduleId, "phone");

            if (newTreeRef != null) {
                // If another thread stored a tree first, putIfAbsent returns that one and the
                // loaded copy is discarded, so all callers share one tree per id.
                tree = operTariffMap.putIfAbsent(treeId, newTreeRef.get());
                if (tree == null) {
                    tree = newTreeRef.get();
                }
            }
        }

        return tree;
    }


    public List<TariffModuleTree> getTariffList(Connection con, int cid, int itemId)
            throws BGException
    {
        // cid в старших 32 битах, itemId в младших
        Long key = (0xFFFFFFFF00000000l & ((long) cid << 32)) | (0x00000000FFFFFFFFl & itemId);
        // For example, cid=5 and itemId=7 give 5·2^32+7 = 21474836487. The mask on itemId stops
        // sign extension of a negative itemId from overwriting the cid bits.
        TariffModuleTreeSet tts = pointTreeMap.get(key);

        // On a miss, the DAO loads the subscriber's "phone" tree set for the day of this context's
        // hour, and its resources are released right after loading.
        if (tts == null) {
            TariffModuleTreeSetDao dao = new TariffModuleTreeSetDao(con);
            TariffModuleTreeSet newTts = dao.getTariffTreeSetForDay(cid, hour, "phone", moduleId, moduleId, itemId);
            dao.freeResources();

            tts = pointTreeMap.putIfAbsent(key, newTts);
            if (tts == null) {
                tts = newTts;
            }
        }

        // The cached set may cover more than this hour, so the trees are filtered by the context's
        // hour on every call.
        return tts.getTreeList(hour);
    }
}
