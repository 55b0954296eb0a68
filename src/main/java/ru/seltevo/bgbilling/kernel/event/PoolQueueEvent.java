/*
 * Queue counterpart of PoolEvent: a QueueEvent whose publisher constructor takes module and plugin
 * from the PoolEventPublisher, with an empty constructor for deserialization.
 */
package ru.seltevo.bgbilling.kernel.event;

public abstract class PoolQueueEvent
    extends QueueEvent
{
    protected PoolQueueEvent()
    {
        super();
    }

    public PoolQueueEvent(PoolEventPublisher<?> publisher, int contractId, int userId)
    {
        super( publisher.moduleId, publisher.pluginId, contractId, userId );
    }

    public PoolQueueEvent(int moduleId, int contractId, int userId)
    {
        super( moduleId, contractId, userId );
    }
}
