/*
 * Queued request to end a subscriber's hold on an address of an IP resource, the counterpart of
 * IpResourceSubscribeEvent. It carries the publisher, the subscriber's type and id, the resource
 * id, the end time and the address. Only the address can change after construction.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.bgbilling.kernel.event.PoolQueueEvent;

@XmlRootElement
public class IpResourceUnsubscribeEvent extends PoolQueueEvent
{
    public IpResourceUnsubscribeEvent( PoolEventPublisher<IpResourceUnsubscribeEvent> publisher, int subscriberType, int subscriberId, int ipResourceId,
        Date timeTo, byte[] address)
    {
        // Same base call as the subscribe request: publisher, subscriberId, then -1.
        super( publisher, subscriberId, -1);

        this.subscriberType = subscriberType;

        this.ipResourceId = ipResourceId;
        
        this.timeTo = timeTo;
        
        this.address = address;
    }
    
    public byte[] getAddress()
    {
        return address;
    }

    /**
     * Replaces the only non-final field; every other value is fixed at construction.
     */
    public void setAddress(byte[] address)
    {
        this.address = address;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
    
    public Date getTimeTo()
    {
        return timeTo;
    }

    /**
     * id типа объекта подписки, к которому подключается услуга
     */
    @XmlAttribute
    private final int subscriberType;

    @XmlAttribute
    private final int ipResourceId;
    
    @XmlAttribute
    private final Date timeTo;
    
    @XmlAttribute
    private byte[] address;

    /**
     * No-argument constructor for XML binding. The cast gives null the publisher type, and each
     * final field is set to -1 or null.
     */
    protected IpResourceUnsubscribeEvent()
    {
        super( (PoolEventPublisher<IpResourceUnsubscribeEvent>)null, -1, -1);

        this.subscriberType = -1;
        this.ipResourceId = -1;
        this.timeTo = null;
        this.address = null;
    }
}
