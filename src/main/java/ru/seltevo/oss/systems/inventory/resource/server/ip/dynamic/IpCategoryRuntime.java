/*
 * Keeps a tree of IP categories, each holding child categories and IP resources, and shares out
 * addresses across it in turn. Size comes from summing child and resource sizes once at
 * construction, while occupied and reserved counts are summed again on every call. Two atomic
 * cursors, one over children and one over resources, persist between calls and are moved by
 * compare-and-set. Each reservation therefore starts where the last one stopped and makes at most
 * one full cycle before giving up.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

public class IpCategoryRuntime {

    private int id;

    private final IpCategoryRuntime[] children;
    /**
     * -1 means the category's own resources are current, and 0..n-1 selects a child category.
     */
    private final AtomicInteger childrenPosition = new AtomicInteger(-1);


    private final IpResourceRuntime[] resources;
    private final AtomicInteger resourcePosition = new AtomicInteger();
    private long size = 0;

    public IpCategoryRuntime(int id, IpCategoryRuntime[] children, IpResourceRuntime[] resources) {
        this.id = id;
        this.children = children;
        this.resources = resources;

        if (children != null) {
            for (int i = 0, size = children.length; i < size; ++i) {
                long resSize = children[i].getSize();
                // Long.MIN_VALUE from any child becomes this category's size and stops the
                // summing. The resource loop is then skipped by the check below.
                if (resSize == Long.MIN_VALUE) {
                    this.size = Long.MIN_VALUE;
                    break;
                } else {
                    this.size += resSize;
                }
            }
        }
        if ((resources != null) && (this.size != Long.MIN_VALUE)) {
            for (int i = 0, size = resources.length; i < size; ++i) {
                long resSize = resources[i].getSize();
                if (resSize == Long.MIN_VALUE) {
                    this.size = Long.MIN_VALUE;
                    return;
                } else
                    this.size += resSize;
            }
        }
    }

    public long getSize() {
        return size;
    }

    /**
     * Recomputed recursively on each call rather than cached, so it reflects the current state of
     * every resource in the subtree.
     */
    public long getOccupiedCount() {
        long result = 0;
        if (children != null) {
            for (int i = 0, size = children.length; i < size; ++i) {
                result += children[i].getOccupiedCount();
            }
        }
        if (resources != null) {
            for (int i = 0, size = resources.length; i < size; ++i) {
                result += resources[i].getOccupiedCount();
            }
        }
        return result;
    }

    public long getReservedCount() {
        long result = 0;
        if (children != null) {
            for (int i = 0, size = children.length; i < size; ++i) {
                result += children[i].getReservedCount();
            }
        }
        if (resources != null) {
            for (int i = 0, size = resources.length; i < size; ++i) {
                result += resources[i].getReservedCount();
            }
        }
        return result;
    }

    /**
     * A stored position of at least children.length is moved on through nextCategory, so a valid
     * category is always returned.
     */
    private IpCategoryRuntime getCategory() {
        int childrenPosition = this.childrenPosition.get();
        if (childrenPosition == -1) {
            return this;
        } else {
            if (children.length > childrenPosition) {
                return children[childrenPosition];
            }
            return nextCategory();
        }
    }

    /**
     * Advances the child cursor and wraps past the last child back to -1, which is this category.
     * For example, with 2 children and position 1, the next index 2 is out of range, so the cursor
     * is set to -1 and this is returned. A failed compare-and-set means another thread moved the
     * cursor, so the loop reads it again.
     */
    private IpCategoryRuntime nextCategory() {
        if (children == null)
            return this;
        for (;;) {
            int childrenPosition = this.childrenPosition.get() + 1;
            if (children.length > childrenPosition) {
                if (this.childrenPosition.compareAndSet(childrenPosition - 1, childrenPosition))
                    return children[childrenPosition];
            } else {
                if (this.childrenPosition.compareAndSet(childrenPosition - 1, -1))
                    return this;
            }
        }
    }

    /**
     * Returns null only for an empty array. The array must not be null, so callers check that
     * before calling.
     */
    private IpResourceRuntime getResource() {
        int resourcePosition = this.resourcePosition.get();
        if (resources.length > resourcePosition) {
            return resources[resourcePosition];
        }
        if (resources.length == 0) {
            return null;
        }
        return nextResource();
    }

    /**
     * Wraps from the last resource to index 0. For example, with 3 resources at position 2, the
     * cursor becomes 0 and resources[0] is returned.
     */
    private IpResourceRuntime nextResource() {
        for (;;) {
            int resourcePosition = this.resourcePosition.get() + 1;
            if (resources.length > resourcePosition) {
              if (this.resourcePosition.compareAndSet(resourcePosition - 1, resourcePosition))
                  return resources[resourcePosition];
            } else {
              if (this.resourcePosition.compareAndSet(resourcePosition - 1, 0))
                  return resources[0];
            }
        }
    }

    /**
     * Walks categories from the current cursor and passes the remaining count max down each step.
     * Own resources go through reserveImpl, and children recurse. It returns 0 as soon as the
     * request is filled, or otherwise the unfilled count after one full cycle back to the starting
     * category.
     */
    public int reserve(List<IpResourceReserve> list, long millis, long timeout, int max) {
        IpCategoryRuntime category = getCategory();
        IpCategoryRuntime next = category;
        do {
            if (next == this) {
                max = next.reserveImpl(list, millis, timeout, max);
            } else {
                max = next.reserve(list, millis, timeout, max);
            }
            if (max == 0)
                return max;
            next = nextCategory();
        } while (category.id != next.id);
        return max;
    }

    /**
     * Cycles once through this category's resources from the resource cursor, passing max along
     * and stopping when it reaches 0.
     */
    private int reserveImpl(List<IpResourceReserve> list, long millis, long timeout, int max) {
        if (resources != null) {
            IpResourceRuntime resource = getResource();
            if (resource == null)
                return max;
            IpResourceRuntime next = resource;
            do {
                if ((max = next.reserve(list, millis, timeout, max)) == 0)
                    return max;
                next = nextResource();
            } while (resource.id != next.id);
        }
        return max;
    }

    /**
     * Single-address form of the cycle above. It returns the first non-null reservation, or null
     * once every category and resource has been tried.
     */
    public IpResourceReserve reserve(long timeout) {
        IpCategoryRuntime category = getCategory();
        IpCategoryRuntime next = category;
        do {
            IpResourceReserve result;
            if (next == this) {
                result = next.reserveImpl(timeout);
            } else {
                result = next.reserve(timeout);
            }
            if (result != null)
                return result;
            next = nextCategory();
        } while (category.id != next.id);
        return null;
    }

    private IpResourceReserve reserveImpl(long timeout) {
        if (resources != null) {
            IpResourceRuntime resource = getResource();
            if (resource == null)
                return null;
            IpResourceRuntime next = resource;
            do {
                IpResourceReserve result = next.reserve(timeout);
                if (result != null)
                    return result;
                next = nextResource();
            } while (resource.id != next.id);
        }
        return null;
    }

    /**
     * Searches this category's own resources before descending into its children, depth-first. It
     * returns the id of the first resource that matches the address at the given time, or -1 if
     * none does.
     */
    public int getIpResourceId(byte[] address, long millis) {
        for (int i=0, size = resources == null ? 0 : resources.length; i < size; ++i) {
            IpResourceRuntime resource = resources[i];
            if (resource.isCoincide(address, millis)) {
                return resource.id;
            }
        }
        for (int i=0, size = children == null ? 0 : children.length; i < size; ++i) {
            IpCategoryRuntime category = children[i];
            final int result = category.getIpResourceId(address, millis);
            // A child's result counts only when positive, so a -1 from one subtree lets the search
            // go on to the next child.
            if (result > 0)
                return result;
        }
        return -1;
    }



}
