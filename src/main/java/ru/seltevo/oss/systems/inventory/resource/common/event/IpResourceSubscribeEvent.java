/*
 * Queued request to subscribe a subscriber to an address of an IP resource. It is built around a
 * PoolEventPublisher and carries the subscriber's type and title, the category ids, the resource
 * id, the start time and the address. Every field except address is final.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.bgbilling.kernel.event.PoolQueueEvent;

@XmlRootElement
public class IpResourceSubscribeEvent extends PoolQueueEvent
{
    public IpResourceSubscribeEvent( PoolEventPublisher<IpResourceUnsubscribeEvent> publisher, int subscriberType, int subscriberId, String subscriberTitle,
        Set<Integer> categorieIds, int ipResourceId, Date timeFrom, byte[] address)
    {
        // subscriberId goes to the base class as its second argument, with -1 as the third.
        super( publisher, subscriberId, -1);

        this.subscriberType = subscriberType;
        
        this.subscriberTitle = subscriberTitle;
        
        // The set is stored as given, not copied.
        this.categorieIds = categorieIds;

        this.ipResourceId = ipResourceId;

        this.timeFrom = timeFrom;
        
        // address is the only field that is not final, so setAddress can replace it after
        // construction.
        this.address = address;
    }
    
    public byte[] getAddress()
    {
        return address;
    }

    public void setAddress(byte[] address)
    {
        this.address = address;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public Set<Integer> getCategorieIds()
    {
        return categorieIds;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
    
    public Date getTimeFrom()
    {
        return timeFrom;
    }

    /**
     * id типа объекта подписки, к которому подключается услуга
     */
    @XmlAttribute(name="sbsType")
    private final int subscriberType;

    /**
     * наименование объекта подписки, к которому подключается услуга
     */
    @XmlAttribute(name="sbsTitle")
    private final String subscriberTitle;

    /**
     * набор индентификаторов категорий ресурса, к которым принадлежит хотя бы одна услуга
     */
    @XmlAttribute
    private final Set<Integer> categorieIds;

    /**
     * Id of the IP resource this subscription request targets.
     */
    @XmlAttribute
    private final int ipResourceId;
    
    @XmlAttribute
    private final Date timeFrom;
    
    @XmlAttribute
    private byte[] address;

    /**
     * No-argument constructor for XML binding. The cast gives null the PoolEventPublisher type,
     * and each final field is set to -1 or null because Java requires each one to be assigned.
     */
    protected IpResourceSubscribeEvent()
    {
        super( (PoolEventPublisher<IpResourceUnsubscribeEvent>)null, -1, -1);

        this.subscriberType = -1;
        this.subscriberTitle = null;
        this.categorieIds = null;
        this.ipResourceId = -1;
        this.timeFrom = null;
        this.address = null;
    }
}
