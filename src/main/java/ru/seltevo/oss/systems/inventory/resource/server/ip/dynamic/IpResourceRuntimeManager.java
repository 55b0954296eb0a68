/*
 * Caches IP resources, IP categories and one address-range set for the given mid in memory,
 * loading them from the database on first use and dropping them when modification events arrive.
 * Category runtimes are built recursively from the category tree, and they hold the same
 * IpResourceRuntime objects stored in resourceMap. The reserve, lookup and count methods walk the
 * requested categories in iteration order. Subscribe and unsubscribe write a dynamic subscription
 * through the DAO and publish Subscribed/Unsubscribed events; in realtime mode notify consumes
 * those events to update the occupancy of cached resources.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.bgbilling.modules.inet.api.server.InetUtils;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpAddressRangeSet2;
import ru.seltevo.common.inet.IpRange;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.Matcher;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceUnsubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceUnsubscribedEvent;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDynSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * Класс для хранения и использования информации о IP-ресусах.
 */
public class IpResourceRuntimeManager implements EventListener<Event> {
    private static final Logger logger = Logger.getLogger(IpResourceRuntimeManager.class);

    private final DefaultServerSetup setup;
    /**
     * Passed to every DAO, event publisher, event and listener registration here.
     */
    private final int mid;

    // runtime (in memory)
    private final ConcurrentMap<Integer, IpResourceRuntime> resourceMap = new ConcurrentHashMap<Integer, IpResourceRuntime>();
    /**
     * Category runtimes keyed by category id; a child category is also stored under its own id
     * when its parent is loaded.
     */
    private final ConcurrentMap<Integer, IpCategoryRuntime> categoryMap = new ConcurrentHashMap<Integer, IpCategoryRuntime>();
    /**
     * subscribe/unsubscribe publish through these after the caller's commit, while notify
     * publishes immediately on its event context.
     */
    private final PoolEventPublisher<IpResourceSubscribedEvent> subscribedEP;
    private final PoolEventPublisher<IpResourceUnsubscribedEvent> unsubscribedEP;

    /**
     * Read once into a local by contains so that a reset to null by notify between the check and
     * the use cannot cause a NullPointerException; rebuilt from all resources on the next contains
     * call.
     */
    private volatile IpAddressRangeSet2<IpResourceRange> rangeSet;

    /**
     * Flat id-to-category map of the whole tree, built by getIpCategoryRoot and cleared on
     * IpResourceModifiedEvent.
     */
    private volatile Map<Integer, IpCategory> ipCategoryMap;

    /**
     * Address range of one resource together with its validity bounds in milliseconds, so a
     * matcher passed to contains can test dates as well as addresses.
     */
    public static final class IpResourceRange extends IpRange {
        public final long dateFrom;
        public final long dateTo;

        /**
         * The calendar comes from the caller, so one instance serves a whole load loop.
         */
        public IpResourceRange(IpResource resource, Calendar utilCalendar) {
            super(resource.getAddressFrom(), resource.getAddressTo());
            this.dateFrom = InetUtils.dateFrom(resource.getDateFrom(), utilCalendar);
            this.dateTo = InetUtils.dateTo(resource.getDateTo(), utilCalendar);
        }
    }

    /**
     * Конструктор.
     *
     * @param realtime
     *            если <code>true</code>, начинаем слушать события связанные с
     *            изменением данных.
     */
    public IpResourceRuntimeManager(boolean realtime, DefaultServerSetup setup, int mid) throws BGException {
        this.setup = setup;

        this.mid = mid;

        EventProcessor ep = EventProcessor.getInstance();

        this.subscribedEP = ep.newPoolEventPublisher(IpResourceSubscribedEvent.class, mid, 500, 2000L);
        this.unsubscribedEP = ep.newPoolEventPublisher(IpResourceUnsubscribedEvent.class, mid, 500, 2000L);

        // Without realtime mode no listener is registered, so cached runtimes never see occupancy
        // changes and modification events never evict caches.
        if (realtime) {
            ep.addListener(this, IpResourceSubscribedEvent.class, mid, null);
            ep.addListener(this, IpResourceUnsubscribedEvent.class, mid, null);
            ep.addListener(this, IpResourceSubscribeEvent.class, mid, null);
            ep.addListener(this, IpResourceUnsubscribeEvent.class, mid, null);
            ep.addListener(this, IpResourceModifiedEvent.class, mid, null);
        }
    }

    /**
     * Returns whether the address falls in a loaded range accepted by the matcher, loading the
     * ranges from the database on the first call.
     */
    public boolean contains(byte[] address, Matcher<IpResourceRange> matcher) {

        IpAddressRangeSet2<IpResourceRange> rangeSet = this.rangeSet;
        if (rangeSet != null) {
            return rangeSet.contains(address, matcher);
        }

        // Double check under the lock: another thread may have built the set while this one was
        // waiting.
        synchronized (this) {
            rangeSet = this.rangeSet;
            if (rangeSet != null) {
                return rangeSet.contains(address, matcher);
            }

            ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true);
            try {
                rangeSet = IpAddressRangeSet2.newInstance(IpResourceRange.class, 1);

                List<IpResource> resourceList = new IpResourceDao(connectionSet.getConnection(), mid).list();
                List<IpResourceRange> rangeList = new ArrayList<IpResourceRange>(resourceList.size());
                Calendar utilCalendar = new GregorianCalendar();
                for (IpResource resource : resourceList) {
                    rangeList.add(new IpResourceRange(resource, utilCalendar));
                }

                rangeSet.addAll(rangeList);

                // Published only after every range is added, so lock-free readers never see a
                // partly filled set.
                this.rangeSet = rangeSet;

                return rangeSet.contains(address, matcher);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                return true;
            } finally {
                connectionSet.recycle();
            }
        }
    }

    /**
     * Получение ресурса по его id.
     */
    public IpResourceRuntime getResource(Integer id) throws BGException {
        // Opens its own connection set, commits after the load and recycles the set in finally,
        // even when the load throws.
        ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true);
        try {
            IpResourceRuntime result = getResource(connectionSet, id);
            connectionSet.commit();
            return result;
        } finally {
            connectionSet.recycle();
        }
    }

    private IpResourceRuntime getResource(ConnectionSet connectionSet, Integer id) throws BGException {
        // Loading under the manager's lock keeps a resource from being loaded twice and orders the
        // load against the occupy/free updates in notify, which take the same lock.
        synchronized (this) {
            IpResourceRuntime result = resourceMap.get(id);
            if (result == null) {
                // Static subscriptions are read as of this moment.
                Date now = new Date();
                Connection con = connectionSet.getConnection();

                IpResourceDao ipResourceDao = new IpResourceDao(con, mid);

                IpResource ipResource = ipResourceDao.get(id);
                if (ipResource != null) {
                    IpResourceDynSubscriptionDao dynSubscriptionDao = new IpResourceDynSubscriptionDao(con, mid);

                    // загрузка динамических подписок
                    List<IpResourceSubscriptionRuntime> subscriptionListDyn = dynSubscriptionDao.listRuntime(id);

                    // загрузка статических подписок
                    IpResourceSubscriptionDao subscriptionDao = new IpResourceSubscriptionDao(con, mid);
                    List<IpResourceSubscriptionRuntime> subscriptionListStatic = subscriptionDao.listRuntime(id, now, null);

                    IpResourceRuntime newResult = new IpResourceRuntime(ipResource, subscriptionListDyn, subscriptionListStatic);

                    result = resourceMap.putIfAbsent(id, newResult);
                    if (result == null) {
                        result = newResult;
                    }
                } else {
                    // A missing resource is not cached, so every later request queries the
                    // database again and returns null.
                    logger.error("IpResource not found with id=" + id);
                }
            }
            return result;
        }
    }

    /**
     * Получение рнтайм-информации по категории IP-ресурсов.
     */
    private IpCategoryRuntime getCategory(Integer id) throws BGException {
        // The check and the load are not locked: two threads may load the same category, and
        // putIfAbsent keeps the first runtime, which both then return.
        IpCategoryRuntime result = categoryMap.get(id);
        if (result == null) {
            ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true);
            try {
                IpCategoryRuntime newResult = loadCategory(connectionSet, id);

                // Unknown category: returns null without committing; finally still recycles the
                // connection set.
                if (newResult == null) {
                    return null;
                }

                result = categoryMap.putIfAbsent(id, newResult);
                if (result == null) {
                    result = newResult;
                }

                connectionSet.commit();
            } finally {
                connectionSet.recycle();
            }
        }
        return result;
    }

    /**
     * Same as getCategory(id) but on the caller's connection set; loadCategory uses it for
     * children, so the caller's set is committed after each newly cached child.
     */
    private IpCategoryRuntime getCategory(ConnectionSet connectionSet, Integer id) throws BGException {
        IpCategoryRuntime result = categoryMap.get(id);
        if (result == null) {
            IpCategoryRuntime newResult = loadCategory(connectionSet, id);

            if (newResult == null) {
                return null;
            }

            result = categoryMap.putIfAbsent(id, newResult);
            if (result == null) {
                result = newResult;
            }

            connectionSet.commit();
        }
        return result;
    }

    /**
     * The cached map is built without a lock, so concurrent first callers may each read the
     * category list; if loading throws, nothing is cached.
     */
    private Map<Integer, IpCategory> getIpCategoryRoot() throws BGException {
        Map<Integer, IpCategory> result = this.ipCategoryMap;

        if (result != null) {
            return result;
        }

        ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true);
        try {
            List<IpCategory> ipCategoryList = new IpCategoryDao(connectionSet.getConnection(), mid).list();
            // Synthetic root with id 0 and a fixed title; TreeUtils.tree places the loaded
            // categories under it.
            IpCategory root = new IpCategory();
            root.setId(0);
            root.setTitle("Категории IP ресурсов");
            TreeUtils.tree(ipCategoryList, root);

            // Keyed from the full flat list, so a category at any depth is found by its id.
            result = Id.newMap(ipCategoryList);
        } finally {
            connectionSet.recycle();
        }

        this.ipCategoryMap = result;

        return result;
    }
    /**
     * Загрузка данных по категории IP-ресурсов.
     */
    private IpCategoryRuntime loadCategory(ConnectionSet connectionSet, int id) throws BGException {
        // получения ветки категорий по id
        Map<Integer, IpCategory> map = getIpCategoryRoot();

        // An id missing from the tree yields null, and every caller skips null categories.
        IpCategory category = map.get(id);
        if (category == null) {
            return null;
        }

        // получение ipResource по заданной категории
        IpResourceDao ipResourceDao = new IpResourceDao(connectionSet.getConnection(), mid);
        // Only the resources attached directly to this category; the children bring their own.
        List<IpResource> resourceList = ipResourceDao.list(id);
        ipResourceDao.recycle();

        List<IpCategoryRuntime> children = new ArrayList<IpCategoryRuntime>();
        // Children are resolved through the cache, so each child runtime is stored under its own
        // id and shared. For example, loading category 1 with child 2 also caches runtime 2, which
        // a later getCategory(2) returns.
        if (category.getChildren() != null) {
            for (IpCategory child : category.getChildren()) {
                IpCategoryRuntime childCategory = getCategory(connectionSet, child.getId());
                if (childCategory != null) {
                    children.add(childCategory);
                }
            }
        }

        List<IpResourceRuntime> resources = new ArrayList<IpResourceRuntime>();
        for (IpResource res : resourceList) {
            // Resolved through getResource so the category holds the same runtime objects that
            // notify updates on Subscribed/Unsubscribed events.
            IpResourceRuntime resource = getResource(connectionSet, res.getId());
            if (resource != null) {
                resources.add(resource);
            }
        }

        return new IpCategoryRuntime(id,
                children.toArray(new IpCategoryRuntime[children.size()]),
                resources.toArray(new IpResourceRuntime[resources.size()]));
    }

    /**
     * max is the remaining quota: the result of each category's reserve becomes the limit for the
     * next category. For example, if max is 10 and the first category returns 0, the loop returns
     * 0 without consulting the second.
     */
    public int reserve(List<IpResourceReserve> list,
            Set<Integer> categories,
            long millis,
            long timeout,
            int max) throws BGException {
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                max = category.reserve(list, millis, timeout, max);
                if (max <= 0) {
                    return max;
                }
            }
        }
        return max;
    }

    /**
     * Поиск свободнно адреса в указанных категориях
     */
    public IpResourceReserve reserve(Set<Integer> categories, long timeout) throws BGException {
        // Returns the first non-null reservation in the set's iteration order, so a LinkedHashSet
        // gives a priority order; null when no category yields one.
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                IpResourceReserve result = category.reserve(timeout);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Возвращает id IP-ресурса для адреса, если он входит в одну из категорий
     */
    public int getIpResourceId(Set<Integer> categoryIds, byte[] address, long millis) throws BGException {
        // Only a positive id counts as found, so 0 or a negative result from a category moves on
        // to the next one; -1 when none matches.
        for (Integer id : categoryIds) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                int result = category.getIpResourceId(address, millis);
                if (result > 0) {
                    return result;
                }
            }
        }
        return -1;
    }

    /**
     * Осуществляет подписку конткретно на тот адрес, что ему передан
     * @throws BGException
     */
    public void subscribe(Connection con, int contractId, String contractTitle, int ipResourceId, byte[] address, Date timeFrom) throws BGException {
        if (logger.isDebugEnabled()) {
            logger.debug("Subscribing " + IpAddress.toString(address) + " to contractId=" + contractId);
        }

        // Works on the caller's connection; the subscriber type -1 is passed to both the DAO and
        // the event.
        IpResourceDynSubscriptionDao subsctiptionDao = new IpResourceDynSubscriptionDao(con, mid);
        int subscriptionId = subsctiptionDao.occupie(ipResourceId, address, timeFrom, -1, contractId, contractTitle);

        // Published after commit, so cached runtimes are updated only if the caller's transaction
        // commits.
        subscribedEP.publishAfterCommit(new IpResourceSubscribedEvent(mid, -1, contractId, contractTitle, ipResourceId, subscriptionId, address, null, timeFrom, null, true));
    }

    public void unsubscribe(Connection con, int contractId, int ipResourceId, byte[] address, Date timeTo) throws BGException {
        if (logger.isDebugEnabled()) {
            logger.debug("Unsubscribing " + IpAddress.toString(address) + " from contractId=" + contractId);
        }

        // Mirrors subscribe: the dynamic subscription is freed on the caller's connection and the
        // event is published after commit.
        IpResourceDynSubscriptionDao subsctiptionDao = new IpResourceDynSubscriptionDao(con, mid);
        int subscriptionId = subsctiptionDao.free(ipResourceId, address, timeTo, -1, contractId);

        unsubscribedEP.publishAfterCommit(new IpResourceUnsubscribedEvent(mid, -1, contractId, ipResourceId, subscriptionId, address, null, timeTo, true));
    }

    @Override
    public void notify(Event e, EventListenerContext ctx) throws BGException {
        // Subscribe request: the resource is found from the event's categories, address and start
        // time, occupied on the context connection, and the result is broadcast immediately.
        if (e instanceof IpResourceSubscribeEvent) {
            IpResourceSubscribeEvent ev = (IpResourceSubscribeEvent) e;

            byte[] address = ev.getAddress();

            int ipResourceId = getIpResourceId(ev.getCategorieIds(), address, ev.getTimeFrom().getTime());
            // Without a matching resource nothing is written and no event is published; only an
            // error is logged.
            if (ipResourceId > 0) {
                IpResourceDynSubscriptionDao subsctiptionDao = new IpResourceDynSubscriptionDao(ctx.getConnection(), mid);
                int subscriptionId = subsctiptionDao.occupie(ipResourceId, address, ev.getTimeFrom(), ev.getSubscriberType(), ev.getContractId(), ev.getSubscriberTitle());

                subscribedEP.publish(new IpResourceSubscribedEvent(mid, ev.getSubscriberType(), ev.getContractId(), ev.getSubscriberTitle(),
                        ipResourceId, subscriptionId, address, null, ev.getTimeFrom(), null, true));
            } else {
                logger.error("IpResource not found with categories=" + ev.getCategorieIds() + " and ip=" + new IpAddress(address));
            }
        } else if (e instanceof IpResourceSubscribedEvent) {
            // Only resources already cached are updated; the others get their subscriptions from
            // the database when they are first loaded.
            IpResourceSubscribedEvent ev = (IpResourceSubscribedEvent) e;
            synchronized (this) {
                final Map<Integer, IpResourceRuntime> resourceMap = this.resourceMap;
                {
                    IpResourceRuntime resource = resourceMap.get(ev.getIpResourceId());
                    if (resource != null) {
                        resource.occipie(ev.getSubscriptionId(), ev.getAddressFrom(), ev.getAddressTo(), ev.isDynamic());
                    }
                }
            }
        } else if (e instanceof IpResourceUnsubscribeEvent) {
            // Unlike subscribe, no category lookup is made: the resource id comes straight from
            // the event.
            IpResourceUnsubscribeEvent ev = (IpResourceUnsubscribeEvent) e;

            byte[] address = ev.getAddress();

            IpResourceDynSubscriptionDao subsctiptionDao = new IpResourceDynSubscriptionDao(ctx.getConnection(), mid);
            int subscriptionId = subsctiptionDao.free(ev.getIpResourceId(), address, ev.getTimeTo(), ev.getSubscriberType(), ev.getContractId());

            // уведомляем сервера
            unsubscribedEP.publish(new IpResourceUnsubscribedEvent(mid, ev.getSubscriberType(), ev.getContractId(), ev.getIpResourceId(),
                    subscriptionId, address, null, ev.getTimeTo(), true));
        } else if (e instanceof IpResourceUnsubscribedEvent) {
            IpResourceUnsubscribedEvent ev = (IpResourceUnsubscribedEvent) e;
            synchronized (this) {
                final Map<Integer, IpResourceRuntime> resourceMap = this.resourceMap;
                {
                    IpResourceRuntime resource = resourceMap.get(ev.getIpResourceId());
                    if (resource != null) {
                        // Same locking and cache-only rule as the occupy branch above.
                        resource.free(ev.getSubscriptionId(), ev.getAddressFrom(), ev.getAddressTo(), ev.isDynamic());
                    }
                }
            }
        } else if (e instanceof IpResourceModifiedEvent) {
            // изменилась инорфмация об ip-pесурсе, удаляем из мапы
            synchronized (this) {
                // Evicts the event's category runtime and resource runtime; the range set and the
                // category tree are cleared entirely and rebuilt on next use.
                categoryMap.remove(((IpResourceModifiedEvent) e).getIpResourceCategoryId());
                resourceMap.remove(((IpResourceModifiedEvent) e).getIpResourceId());
                rangeSet = null;

                ipCategoryMap = null;
            }
        }
    }

    /**
     * Overridable factory used by getReserveManager when no manager exists yet for a category
     * list.
     */
    protected IpResourceReserveManager newReserveManager(LinkedHashSet<Integer> categories) {
        return new IpResourceReserveManager(setup, mid, categories, this);
    }

    /**
     * Keyed by an ordered copy of the category set, so [1, 2] and [2, 1] get separate managers;
     * guarded by the synchronized getReserveManager methods.
     */
    private final Map<List<Integer>, IpResourceReserveManager> reserveManagerMap = new HashMap<List<Integer>, IpResourceReserveManager>();

    public synchronized IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name) {
        // Passing -1 for both thresholds leaves any existing alarm settings unchanged.
        return getReserveManager(categories, name, -1, -1);
    }

    public synchronized IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name, double alarmFreePercent, int alarmFreeCount) {
        List<Integer> list = new ArrayList<Integer>(categories);
        IpResourceReserveManager result = reserveManagerMap.get(list);
        if (result == null) {
            // A manager is created once per ordered list; each later caller adds its name and
            // receives the same instance.
            reserveManagerMap.put(list, result = newReserveManager(categories));
        }
        result.names.add(name);
        // Thresholds are applied only when above -1, so a later caller overwrites values set by an
        // earlier one on the shared manager.
        if (alarmFreePercent > -1) {
            result.setAlarmFreePercent(alarmFreePercent);
        }
        if (alarmFreeCount > -1) {
            result.setAlarmFreeCount(alarmFreeCount);
        }
        return result;
    }

    /**
     * Sums the sizes of the found categories; a Long.MIN_VALUE from any category is returned at
     * once instead of being added.
     */
    public long getSize(Set<Integer> categories) throws BGException {
        long result = 0;
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                long size = category.getSize();
                if (size != Long.MIN_VALUE) {
                    result += size;
                } else {
                    return Long.MIN_VALUE;
                }
            }
        }

        return result;
    }

    /**
     * Missing categories add nothing; each present category adds its own occupied count.
     */
    public long getOccupiedCount(Set<Integer> categories) throws BGException {
        long result = 0;
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                result += category.getOccupiedCount();
            }
        }
        return result;
    }

    public long getReservedCount(Set<Integer> categories) throws BGException {
        long result = 0;

        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                result += category.getReservedCount();
            }
        }

        return result;
    }

    /**
     * Adds occupied and reserved counts together in one pass over the categories.
     */
    public long getOccupiedAndReservedCount(Set<Integer> categories) throws BGException {
        long result = 0;
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                result += category.getOccupiedCount() + category.getReservedCount();
            }
        }
        return result;
    }

    /**
     * Pauses batch reservation on each reserve manager created so far; the config is not read
     * here.
     */
    public synchronized void initPools(ParameterMap config) {
        for (IpResourceReserveManager reserveManager : reserveManagerMap.values()) {
            reserveManager.pauseBatchReserve();
        }
    }
}
