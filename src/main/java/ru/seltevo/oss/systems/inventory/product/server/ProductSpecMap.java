/*
 * Keeps an in-memory snapshot of all product specifications, indexed by id and by identifier. Each
 * entry holds the specification's activation modes, its service links, and the ids of every
 * specification below it in the parent tree. A single lazily created instance registers for
 * specification and service-link modification events, and it rebuilds the whole snapshot from the
 * database on each one. load builds fresh maps on the side and only then publishes them through
 * volatile fields, so get and getByIdentifier read either the previous snapshot or the new one
 * without locking. A version counter rises with each completed load.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;

public class ProductSpecMap implements EventListener<Event> {

    private static final Logger logger = Logger.getLogger(ProductSpecMap.class);

    public class ProductSpecItem {
        public final ProductSpec productSpec;
        public final Map<Integer, ProductSpecActivationMode> activationModeMap;
        public final List<ProductSpecServiceLink> serviceLinkList;
        /**
         * Filled only by load, after all items exist; it holds every spec whose parent chain
         * passes through this one.
         */
        final Set<Integer> descendantIds = new HashSet<>();

        ProductSpecItem(ProductSpec productSpec, List<ProductSpecServiceLink> serviceLinkList) {
            this.productSpec = productSpec;
            List<ProductSpecActivationMode> activationModeList = productSpec.getActivationModeList();
            if (activationModeList != null) {
                // Built by Id.newMap from the spec's list; a spec with no list gets an immutable
                // empty map instead of null.
                this.activationModeMap = Id.newMap(activationModeList);
            }
            else {
                this.activationModeMap = Collections.emptyMap();
            }
            this.serviceLinkList = serviceLinkList;
        }

        public boolean isDescendant(int productSpecId) {
            return descendantIds.contains(productSpecId);
        }
    }

    /**
     * load replaces both maps whole rather than editing them in place, so readers need no lock.
     */
    private volatile Map<Integer, ProductSpecItem> productSpecMap;
    private volatile Map<String, ProductSpecItem> productSpecIdentifierMap;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and that is when
     * the listeners are registered and the first load runs.
     */
    static class InstanceHolder {
        static final ProductSpecMap instance = new ProductSpecMap();
    }

    public static ProductSpecMap getInstance() throws BGException {
        return InstanceHolder.instance;
    }

    ProductSpecMap() {
        try {
            // Listeners are registered before the first load, so any modification event from this
            // point on triggers another full load.
            EventProcessor.getInstance().addListener(this, ProductSpecModifiedEvent.class);
            EventProcessor.getInstance().addListener(this, ServiceLinkModifiedEvent.class);
            load();
        }
        catch(BGException e) {
            // A failure here, whether in registration or in the first load, is only logged. The
            // map fields stay unset until a later event reloads successfully.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Rises by one per completed load, so a caller can compare two values to tell whether the
     * snapshot has changed.
     */
    private final AtomicLong version = new AtomicLong();

    public long getVersion() {
        return version.get();
    }

    private void descendantIds(Map<Integer, ProductSpecItem> productSpecMap, int parentId, int id) {
        // Walks from the parent up to the root, adding id to each ancestor. Example: with 3 under
        // 2, 2 under 1, and 1 at parent 0, spec 1 collects 2 and 3, and spec 2 collects 3. A
        // parentId of 0 or less ends the walk, and every positive parentId is expected to name a
        // loaded spec.
        if (parentId > 0) {
            ProductSpecItem parentProductSpecItem = productSpecMap.get(parentId);
            parentProductSpecItem.descendantIds.add(id);
            descendantIds(productSpecMap, parentProductSpecItem.productSpec.getParentId(), id);
        }
    }

    /**
     * synchronized keeps concurrent event-driven reloads from interleaving; readers are never
     * blocked because they go through the volatile fields.
     */
    private synchronized void load()
        throws BGException
    {
        logger.info("(Re)loading ProductSpecMap");
        ConnectionSet connectionSet = ConnectionSet.newInstance(Setup.getSetup(), true);
        try {
            ProductSpecDao productSpecDao = new ProductSpecDao(connectionSet.getConnection());
            ProductSpecServiceLinkDao serviceLinkDao = new ProductSpecServiceLinkDao(connectionSet.getConnection(), 0);
            Map<Integer, ProductSpecItem> productSpecMap = new HashMap<>();
            Map<String, ProductSpecItem> productSpecIdentifierMap = new HashMap<>();
            for (ProductSpec productSpec : productSpecDao.list()) {
                List<ProductSpecServiceLink> serviceLinkList = serviceLinkDao.list(productSpec.getId(), null);
                ProductSpecItem productSpecItem = new ProductSpecItem(productSpec, serviceLinkList);
                productSpecMap.put(productSpec.getId(), productSpecItem);
                // If two specs share an identifier, the one listed later replaces the earlier one
                // in this map, while both stay in the id map.
                productSpecIdentifierMap.put(productSpec.getIdentifier(), productSpecItem);
            }
            // Runs only after every item is in the map, because the walk looks up ancestors that
            // may be listed after their children.
            for (ProductSpecItem productSpecItem : productSpecMap.values()) {
                descendantIds(productSpecMap, productSpecItem.productSpec.getParentId(), productSpecItem.productSpec.getId());
            }
            this.version.incrementAndGet();
            // Published last, after the descendant sets are complete, so no reader sees a
            // half-built snapshot.
            this.productSpecMap = productSpecMap;
            this.productSpecIdentifierMap = productSpecIdentifierMap;
        }
        finally {
            // Runs on success and failure alike; on failure, the previous snapshot stays in place.
            connectionSet.recycle();
        }

    }

    public ProductSpecItem get(int productSpecId) throws BGException {
        // Returns null for an unknown id.
        return this.productSpecMap.get(productSpecId);
    }

    public ProductSpecItem getByIdentifier(String identifier) throws BGException {
        return this.productSpecIdentifierMap.get(identifier);
    }

    @Override
    public void notify(Event e, EventListenerContext ctx)
        throws BGException
    {
        // Ignores the event's content and reloads everything, whichever of the two registered
        // event types arrived.
        load();
    }
}
