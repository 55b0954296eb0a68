/*
 * Links a subscriber to one port of one device for a period. The record holds ids, the
 * subscriber's display title and the two dates, each published as an XML attribute, and takes its
 * own id from Id. @XmlSeeAlso adds Id to the JAXB context along with this class.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.Id;

/**
 * Подписка порта.
 */
@XmlSeeAlso( Id.class )
public class DevicePortSubscription
    extends Id
{
    /**
     * The device and the port are held as plain ids, not objects, so any code that needs their
     * details must look them up by id.
     */
    private int deviceId;
    private int portId;
    /**
     * Дата начала действия.
     */
    private Date dateFrom;
    /**
     * Дата окончания действия.
     */
    private Date dateTo;

    /**
     * subscriberTitle is stored next to subscriberId as an independent value; nothing here keeps
     * the two consistent.
     */
    private int subscriberId;
    private String subscriberTitle;

    @XmlAttribute
    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
    }

    @XmlAttribute
    public int getPortId()
    {
        return portId;
    }

    public void setPortId( int portId )
    {
        this.portId = portId;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getSubscriberId()
    {
        return subscriberId;
    }

    public void setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
    }

    @XmlAttribute
    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public void setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
    }
}
