/*
 * Holds one address range assigned to a subscriber for dateFrom..dateTo, together with the
 * subscriber's id and title. The id comes from Id, and every property is written as an XML
 * attribute.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Назначение диапазона адресов подписчику без привязки к ресурсу IP-адресов.
 */
public class IpResourceSubscriptionReal
    extends Id
{
    /**
     * The range bounds are raw address byte arrays. Setters store the caller's array itself, so
     * later changes to that array show here.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    private String subscriberTitle;

    /**
     * The XML attribute names addrFrom and addrTo differ from the Java property names, so XML
     * consumers must use the short names.
     */
    @XmlAttribute( name = "addrFrom" )
    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public void setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
    }

    @XmlAttribute( name = "addrTo" )
    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public void setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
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
