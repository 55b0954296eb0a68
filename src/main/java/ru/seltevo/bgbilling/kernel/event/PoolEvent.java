/*
 * Base for events sent in batches by a PoolEventPublisher; the publisher constructor copies its
 * module and plugin, and the empty constructor serves deserialization.
 */
package ru.seltevo.bgbilling.kernel.event;

public abstract class PoolEvent
    extends Event
{
    protected PoolEvent()
    {
    }

    public PoolEvent(PoolEventPublisher<?> publisher, int contractId, int userId)
    {
        super(publisher.moduleId, publisher.pluginId, contractId, userId);
    }

    public PoolEvent(int moduleId, int contractId, int userId)
    {
        super(moduleId, contractId, userId);
    }
}
