/*
 * Carries a batch of events of one class as a single event. In XML the class is an attribute named
 * "class" and each event an element named "i"; contract and user of the list itself are -1.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

abstract class PoolEventList<E extends Event>
    extends Event
{
    private static final long serialVersionUID = -822408077195720838L;

    @XmlAttribute(name = "class")
    final Class<E> clazz;

    @XmlElements(@XmlElement(name="i"))
    final List<E> list;

    protected PoolEventList()
    {
        this.clazz = null;
        this.list = null;
    }
    
    public PoolEventList(int moduleId, int pluginId, Class<E> clazz, List<E> list)
    {
        super(moduleId, pluginId, -1, -1);
        this.clazz = clazz;
        this.list = list;
    }

    /**
     * Shows the pooled class instead of the list's own class, then lets the inherited
     * toString(StringBuilder) append more.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(50).append("Event[");
        result.append("pool:").append(clazz.getName());
        result.append("] timestamp: ").append(getTimestamp());
        result.append("; moduleId: ").append(getModuleId());
        result.append("; pluginId: ").append(getPluginId());
        result.append("; cid: ").append(getContractId());
        result.append("; scid: ").append(getSuperContractId());
        result.append("; userId: ").append(getUserId());
        toString(result);
        return result.toString();
    }

}
