/*
 * Builds a range set from a list of IP resource subscriptions and answers whether a given address
 * falls inside any of them.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.List;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpAddressRangeSet;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * Используется для "просева" доступных адресов существующими подписками.
 */
public class IpRangeResourceSubscriptionSet extends IpAddressRangeSet<IpResourceSubscriptionRuntime> {

    /**
     * Each listed subscription is added once at construction, and lookups answer against that set
     * only.
     */
    public IpRangeResourceSubscriptionSet(List<IpResourceSubscriptionRuntime> list) {
        super(IpResourceSubscriptionRuntime.class, new IpAddressRangeSet.IpRanger<IpResourceSubscriptionRuntime>(), false, 1);
        addAll(list);
    }

    public boolean contains(IpAddress address) {
        // The lookup first narrows to the segment key of the address from the inherited segmenter.
        // Within that segment it then looks for a subscription covering the full address, and no
        // match means the address is not subscribed.
        final byte[] segmentKey = segmenter.segmentKey(address.address);

        IpAddress segment = new IpAddress(segmentKey);

        IpResourceSubscriptionRuntime resourceSubscription = super.get(segment, address.address);
        if (resourceSubscription != null) {
            return true;
        }

        return false;
    }

}
