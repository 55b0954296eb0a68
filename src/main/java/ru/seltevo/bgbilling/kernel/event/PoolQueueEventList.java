/*
 * Root XML element for a batch of queue events; MessageAdapter adds this class to each JAXB
 * context it builds.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
final class PoolQueueEventList<E extends PoolQueueEvent>
    extends PoolEventList<E>
{
    protected PoolQueueEventList()
    {
    }
    
    public PoolQueueEventList(int moduleId, int pluginId, Class<E> clazz, List<E> list)
    {
        super( moduleId, pluginId, clazz, list );
    }

}
