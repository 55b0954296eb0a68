/*
 * Event reporting that a subscriber's address span from an IP resource was released. It mirrors
 * IpResourceSubscribedEvent but has no start time or subscriber title. It records the subscription
 * and resource ids, the address bounds, the end time and a dynamic flag, and it passes moduleId
 * and subscriberId to PoolEvent.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEvent;

@XmlRootElement
public class IpResourceUnsubscribedEvent extends PoolEvent
{
    /**
     * Older constructor without the dynamic flag; it delegates with dynamic false, so a dynamic
     * release needs the nine-argument form.
     */
    @Deprecated
    public IpResourceUnsubscribedEvent( int moduleId, int subscriberType, int subscriberId, int ipResourceId, int subscriptionId, byte[] addressFrom,
                                        byte[] addressTo, Date timeTo)
    {
        this( moduleId, subscriberType, subscriberId, ipResourceId, subscriptionId, addressFrom, addressTo, timeTo, false);
    }

    public IpResourceUnsubscribedEvent( int moduleId, int subscriberType, int subscriberId, int ipResourceId, int subscriptionId, byte[] addressFrom,
                                        byte[] addressTo, Date timeTo, boolean dynamic)
    {
        // -1 fills the third base argument, as in the subscribed event.
        super( moduleId, subscriberId, -1);

        this.subscriberType = subscriberType;
        this.ipResourceId = ipResourceId;
        this.subscriptionId = subscriptionId;
        // The arrays are kept by reference, so a caller that later changes them changes the event.
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.timeTo = timeTo;
        this.dynamic = dynamic;
    }

    public int getSubscriptionId()
    {
        return subscriptionId;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
    
    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    /**
     * The bounds are the only non-final fields, so these setters are the only way to alter the
     * event after construction.
     */
    public void setAddressFrom(byte[] addressFrom)
    {
        this.addressFrom = addressFrom;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public void setAddressTo(byte[] addressTo)
    {
        this.addressTo = addressTo;
    }
    
    public Date getTimeTo()
    {
        return timeTo;
    }
    
    public boolean isDynamic()
    {
        return dynamic;
    }

    /**
     * id типа объекта подписки, к которому подключается услуга
     */
    @XmlAttribute
    private final int subscriberType;
    
    @XmlAttribute
    private final int ipResourceId;

    @XmlAttribute
    private final int subscriptionId;
    
    @XmlAttribute
    private byte[] addressFrom;

    @XmlAttribute
    private byte[] addressTo;
    
    @XmlAttribute
    private final Date timeTo;
    
    /**
     * Serialized as dyn, the same attribute name the subscribed event uses.
     */
    @XmlAttribute(name="dyn")
    private final boolean dynamic;

    /**
     * No-argument constructor for XML binding; it gives every final field -1, null or false, since
     * each has to be assigned.
     */
    protected IpResourceUnsubscribedEvent()
    {
        super( -1, -1, -1);

        this.subscriberType = -1;
        this.ipResourceId = -1;
        this.subscriptionId = -1;
        this.addressFrom = null;
        this.addressTo = null;
        this.timeTo = null;
        this.dynamic = false;
    }
}
