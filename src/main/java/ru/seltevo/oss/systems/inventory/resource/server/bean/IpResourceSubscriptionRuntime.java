/*
 * Pairs an address range (IpRange) with the id of the subscription row it came from, as built by
 * listRuntime.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import ru.seltevo.common.inet.IpRange;

/**
 * Runtime описатель диапазона адресов пула который назначен подписчику.
 */
public class IpResourceSubscriptionRuntime
    extends IpRange
{
    public final int subscriptionId;

    public IpResourceSubscriptionRuntime(int subscriptionId, byte[] addressFrom, byte[] addressTo) {
        super(addressFrom, addressTo);

        this.subscriptionId = subscriptionId;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use only subscriptionId, so two objects with different ranges but the
        // same id count as equal.
        return subscriptionId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (subscriptionId != ((IpResourceSubscriptionRuntime) obj).subscriptionId) return false;

        return true;
    }
}
