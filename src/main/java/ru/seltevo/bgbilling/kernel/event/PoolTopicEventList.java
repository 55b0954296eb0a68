/*
 * Root XML element for a batch of topic events; MessageAdapter adds this class to each JAXB
 * context it builds.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
final class PoolTopicEventList<E extends PoolEvent>
    extends PoolEventList<E>
{
    protected PoolTopicEventList()
    {
        
    }
    
    public PoolTopicEventList(int moduleId, int pluginId, Class<E> clazz, List<E> list)
    {
        super( moduleId, pluginId, clazz, list );
    }

}
