/*
 * Keeps in-process event listeners in a map keyed by event class, module and plugin, and delivers
 * events to them synchronously in the caller's thread. addListener and removeListener edit per-key
 * copy-on-write lists. request finds one list through a wildcard-aware search key and notifies its
 * listeners in order. A processor built from an old one shares the old map, so registrations
 * survive the replacement.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

final class LocalEventProcessor
{
    private static final Logger logger = Logger.getLogger(LocalEventProcessor.class);

    private final Setup setup;
    private final String applicationName;

    /**
     * Copy-on-write lists let request iterate while listeners are added or removed; an entry is
     * dropped once removal leaves its list empty.
     */
    final ConcurrentMap<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>> local;

    /**
     * Registration key: equality needs the same class, module and plugin, while a stored module or
     * plugin of -1 acts as a wildcard only against LocalEventSearchKey.
     */
    static class LocalEventKey
    {
        final Class<? extends Event> clazz;
        final int moduleId;
        final int pluginId;
        private String toString = null;

        public LocalEventKey(Class<? extends Event> clazz, int moduleId, int pluginId)
        {
            this.clazz = clazz;
            this.moduleId = moduleId;
            this.pluginId = pluginId;
        }

        /**
         * Hashes on the class alone, so a search key with a concrete module and plugin lands in
         * the same bucket as stored keys that hold -1 wildcards.
         */
        @Override
        public final int hashCode()
        {
            return clazz.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof LocalEventKey)
            {
                LocalEventKey other = (LocalEventKey) obj;
                return clazz.equals(other.clazz) && moduleId == other.moduleId && pluginId == other.pluginId;
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            // Built on first call and cached; when EventProcessor.getQuery gives a filter for
            // module and plugin, it follows the class name after " WHERE ".
            if (this.toString == null)
            {
                String query = EventProcessor.getQuery(moduleId, pluginId, null);
                if (query != null)
                {
                    this.toString = new StringBuilder("BG.LocalEvent.").append(clazz.getName()).append(" WHERE ")
                            .append(query).toString();
                }
                else
                {
                    this.toString = new StringBuilder("BG.LocalEvent.").append(clazz.getName()).toString();
                }
            }
            return this.toString;
        }
    }

    /**
     * Lookup-only key: the map's get calls equals on the key passed in, so this equals accepts
     * stored keys with -1. For an event with module 5 and plugin 2, stored keys (5,2), (-1,2),
     * (5,-1) and (-1,-1) match, but (6,2) does not.
     */
    final static class LocalEventSearchKey extends LocalEventKey
    {
        public LocalEventSearchKey(Class<? extends Event> clazz, int moduleId, int pluginId)
        {
            super(clazz, moduleId, pluginId);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof LocalEventKey)
            {
                LocalEventKey other = (LocalEventKey) obj;
                return clazz.equals(other.clazz)
                        && (moduleId == other.moduleId || other.moduleId == -1)
                        && (other.pluginId == -1 || pluginId == other.pluginId);
            }
            else
            {
                return false;
            }
        }
    }

    public LocalEventProcessor(Setup setup, String applicationName, LocalEventProcessor old)
    {
        this.setup = setup;
        this.applicationName = applicationName;
        if (old != null)
        {
            this.local = old.local;
        }
        else
        {
            this.local = new ConcurrentHashMap<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>>();
        }
    }

    <E extends Event> boolean addListener(EventListener<? super E> l, Class<E> clazz, int moduleId, int pluginId,
            boolean update) throws BGException
    {
        LocalEventKey key = new LocalEventKey(clazz, moduleId, pluginId);
        CopyOnWriteArrayList<EventListener<? super Event>> listeners = local.get(key);

        if (listeners == null)
        {
            CopyOnWriteArrayList<EventListener<? super Event>> newList = new CopyOnWriteArrayList<EventListener<? super Event>>();
            // If another thread stored a list first, putIfAbsent returns it and the new list is
            // discarded, so both callers add to the same list.
            listeners = local.putIfAbsent(key, newList);
            if (listeners == null)
            {
                listeners = newList;
            }
        }
        // With update set, a listener already present by equals is replaced in place and true is
        // returned; otherwise it is appended, even if already present, and false is returned.
        if (update)
        {
            int index = listeners.indexOf(l);
            if (index >= 0)
            {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder("Updating listener ").append(l).append(" to ").append(key).toString());
                listeners.set(index, (EventListener<? super Event>) (EventListener<?>) l);
                return true;
            }
        }
        logger.debug(new StringBuilder("Add listener ").append(l).append(" to ").append(key)
                .append(", map size: ").append(local.size()).toString());
        listeners.add((EventListener<? super Event>) (EventListener<?>) l);
        return false;
    }

    /**
     * Removes l from each entry whose key, as rendered by EventProcessor.getKey, is not in
     * exceptKeys; the conditions short-circuit, so an excepted entry is untouched and an entry
     * leaves the map only when this call emptied its list.
     */
    void removeListener(EventListener<?> l, Collection<String> exceptKeys) throws BGException
    {
        Iterator<Map.Entry<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>>> iter = local.entrySet()
                .iterator();
        while (iter.hasNext())
        {
            Map.Entry<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>> e = iter.next();
            CopyOnWriteArrayList<EventListener<? super Event>> listeners = e.getValue();

            if (!exceptKeys.contains(EventProcessor.getKey(e.getKey().clazz, e.getKey().moduleId, e.getKey().pluginId, null))
                    && listeners.remove(l)
                    && listeners.size() == 0)
            {
                iter.remove();
            }
        }
    }

    <E extends Event> E request(final E e) throws EventProcessorException
    {
        // Built from the event's runtime class, so listeners registered for a superclass are not
        // found; only the one list returned by get is notified, even if several stored keys match.
        LocalEventSearchKey key = new LocalEventSearchKey(e.getClass(), e.getModuleId(), e.getPluginId());
        List<EventListener<? super Event>> listeners = this.local.get(key);
        // With no listeners the event is returned as is and the thread context is not checked.
        if (listeners != null)
        {
            ThreadContext parent = ThreadContext.get();
            if (parent instanceof ServerContext)
            {
                EventListenerThreadContext ctx = new EventListenerThreadContext((ServerContext) parent, applicationName);
                try
                {
                    // The first BGException stops the loop, so later listeners are skipped, and it
                    // is rethrown wrapped.
                    for (EventListener<? super Event> l : listeners)
                    {
                        l.notify(e, ctx);
                    }
                }
                catch (BGException ex)
                {
                    throw new EventProcessorException(ex);
                }
            }
            else
            {
                throw new EventProcessorException("Local event must be generated in ServerContext!");
            }
        }
        return e;
    }

    public List<EventKey> getListeningEventKeys()
    {
        List<EventKey> events = new ArrayList<EventKey>();
        for (LocalEventKey c : local.keySet())
        {
            EventKey key = new EventKey(c.clazz, c.moduleId, c.pluginId, null);
            events.add(key);
        }
        return events;
    }
}
