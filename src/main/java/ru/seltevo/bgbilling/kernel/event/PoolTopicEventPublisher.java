/*
 * Pool publisher for topic events: each drained batch is wrapped in one PoolTopicEventList stamped
 * with this publisher's module and plugin and passed to EventProcessor.publish.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public final class PoolTopicEventPublisher<E extends PoolEvent>
    extends PoolEventPublisher<E>
{
    PoolTopicEventPublisher(EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId)
    {
        super( eventProcessor, clazz, moduleId, pluginId );
    }

    PoolTopicEventPublisher(EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId, int capacity,
        long delay)
    {
        super( eventProcessor, clazz, moduleId, pluginId, capacity, delay );
    }

    @Override
    protected void publish(EventProcessor eventProcessor, Class<E> clazz, List<E> list)
        throws BGException
    {
        // PoolEventList keeps the drained list as given, without copying it.
        eventProcessor.publish( new PoolTopicEventList<E>( moduleId, pluginId, clazz, list ) );
    }

}
