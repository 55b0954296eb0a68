/*
 * Event reporting that a subscriber holds an address span from an IP resource. It records the
 * subscription id, both bounds, the start and end times, the subscriber's type and title, and a
 * dynamic flag. It passes moduleId, subscriberId and -1 to PoolEvent.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.PoolEvent;

@XmlRootElement
public class IpResourceSubscribedEvent extends PoolEvent
{
    /**
     * Stores every argument as given; the address arrays are kept by reference, not copied.
     */
    public IpResourceSubscribedEvent( int moduleId, int subscriberType, int subscriberId, String subscriberTitle, int ipResourceId,
        int subscriptionId, byte[] addressFrom, byte[] addressTo, Date timeFrom, Date timeTo, boolean dynamic)
    {
        super( moduleId, subscriberId, -1);

        this.subscriberType = subscriberType;
        this.subscriberTitle = subscriberTitle;
        this.ipResourceId = ipResourceId;
        this.subscriptionId = subscriptionId;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.dynamic = dynamic;
    }

    public int getSubscriptionId()
    {
        return subscriptionId;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    /**
     * The address bounds are the only non-final fields, so these setters can replace the span
     * after construction while every other value stays fixed.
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

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
    
    public Date getTimeFrom()
    {
        return timeFrom;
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

    /**
     * наименование объекта подписки, к которому подключается услуга
     */
    @XmlAttribute
    private final String subscriberTitle;
    
    @XmlAttribute
    private final int ipResourceId;

    @XmlAttribute
    private final int subscriptionId;
    
    @XmlAttribute
    private byte[] addressFrom;

    @XmlAttribute
    private byte[] addressTo;
    
    @XmlAttribute
    private final Date timeFrom;
    
    @XmlAttribute
    private final Date timeTo;
    
    /**
     * Serialized under the short name dyn; the no-argument constructor sets it to false.
     */
    @XmlAttribute(name="dyn")
    private final boolean dynamic;

    /**
     * No-argument constructor for XML binding: ids become -1, references null and dynamic false,
     * since every final field has to be assigned.
     */
    protected IpResourceSubscribedEvent()
    {
        super( -1, -1, -1);

        this.subscriberType = -1;
        this.subscriberTitle = null;
        this.ipResourceId = -1;
        this.subscriptionId = -1;
        this.addressFrom = null;
        this.addressTo = null;
        this.timeFrom = null;
        this.timeTo = null;
        this.dynamic = false;
    }
}
